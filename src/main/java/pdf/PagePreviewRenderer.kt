/*
 * Renders a page for a given view size in up to two passes. It first reuses the page image stored
 * in imageState or loads it and stores it, and returns early if none is available. If tileState
 * holds no tile yet, it renders a small preview, then always renders a full-quality tile, and each
 * one replaces the tile.
 */
package pdf

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

// Loads the page once, renders a small preview while no tile is shown yet, then the full-size tile.
internal class PagePreviewRenderer(
    private val renderer: DocumentRenderer,
    private val pageIndex: Int,
    private val imageState: MutableState<PageSize?>,
    private val tileState: MutableState<ImageBitmap?>
) : suspend (IntSize) -> Unit {
    override suspend fun invoke(size: IntSize) {
        val image = PdfPageView.getPageImage(imageState)
            ?: renderer.getPageImage(pageIndex)?.also { PdfPageView.setPageImage(imageState, it) } ?: return
        // Width is held to 1..2048 and height follows the aspect ratio, so width 800 at ratio 0.5
        // gives height 1600.
        val targetWidth = size.width.coerceIn(1, 2048)
        val targetHeight = maxOf(1, (targetWidth / image.aspectRatio()).roundToInt())
        if (PdfPageView.getTile(tileState) == null) {
            // The preview is a quarter of the width but at least 120 wide, so 800 gives 200 and
            // 300 gives 120.
            val previewW = maxOf(targetWidth / 4, 120)
            val previewH = maxOf(1, (previewW / image.aspectRatio()).roundToInt())
            val preview = renderer.renderTile(pageIndex, previewW, previewH, RenderMode.PREVIEW)
            preview?.let { PdfPageView.setTile(tileState, it) }
        }
        val hiRes = renderer.renderTile(pageIndex, targetWidth, targetHeight, RenderMode.FULL)
        hiRes?.let { PdfPageView.setTile(tileState, it) }
    }
}
