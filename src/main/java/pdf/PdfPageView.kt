/*
 * Shows one page as an image tile and lets the user select and copy its text. The composable keeps
 * per-page state keyed on renderer and page index and loads the page text. It builds a RangeTable
 * whose values are the text's char indices and whose spans are the runs of the rect texts. Layout
 * sizes pass through FilteringFlow to PagePreviewRenderer, which is given the size and tile
 * states. The pointer and key handlers share the two selection states, which the Canvas reads to
 * paint the selected char boxes. The PdfPageView object reads and writes those states and maps
 * view positions and selection positions to chars and text.
 */
package pdf

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.collectLatest

/**
 * One page: its tile filling the width at the page's aspect ratio, mouse selection over its
 * text and the copy, select-all and clear keys.
 */
@Composable
fun PdfPageView(renderer: DocumentRenderer, pageIndex: Int, modifier: Modifier = Modifier) {
    // Keyed on renderer and page, so a new page starts with no size, no tile and no selection.
    // Until a size is stored, the box is square and zoom is 1.
    val pageSize = remember(renderer, pageIndex) { mutableStateOf<PageSize?>(null) }
    val tile = remember(renderer, pageIndex) { mutableStateOf<ImageBitmap?>(null) }
    // -1 marks a missing selection end; the Canvas paints nothing while either end is negative.
    val selectionStart = remember(renderer, pageIndex) { mutableStateOf(-1) }
    val selectionEnd = remember(renderer, pageIndex) { mutableStateOf(-1) }
    val layoutSize = remember { mutableStateOf(IntSize.Zero) }
    val focusRequester = remember { FocusRequester() }
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Restarts when the renderer or page changes. A null result becomes the empty text, which
    // gives an empty table and no selectable chars.
    val pageText by produceState(PageText.empty(), renderer, pageIndex) {
        value = renderer.getPageText(pageIndex) ?: PageText.empty()
    }
    val ranges = remember(pageText) {
        // One span a text rect: the page text is the rect texts one after another.
        var start = 0
        // Example: rect texts "Hello world" and "Bye" give spans 0..11 and 11..14, with the end
        // exclusive.
        RangeTable(pageText.charIndices, Array(pageText.rectTexts.size) { r ->
            Span(start, start + pageText.rectTexts[r].length).also { start = it.end }
        })
    }
    // collectLatest cancels a render that is still running when a newer size arrives.
    // FilteringFlow drops sizes that have a zero side.
    LaunchedEffect(renderer, pageIndex) {
        FilteringFlow(snapshotFlow { layoutSize.value })
            .collectLatest(PagePreviewRenderer(renderer, pageIndex, pageSize, tile))
    }
    // This is view pixels per page point: a 600 px wide view over a 300 pt page gives 2.
    val zoom = pageSize.value?.let { layoutSize.value.width / it.width } ?: 1f
    // Height follows from the width and the page's aspect ratio. Pointer positions arrive relative
    // to this box, hence the handler's origin of 0, 0. focusRequester comes before focusable so a
    // request can focus this node.
    Box(
        modifier.fillMaxWidth()
            .aspectRatio(pageSize.value?.aspectRatio() ?: 1f)
            .onSizeChanged { layoutSize.value = it }
            .pointerInput(
                ranges, zoom,
                SearchResultHandler(pageText, ranges, 0f, 0f, zoom, focusRequester, selectionStart, selectionEnd),
            )
            .onKeyEvent(KeyEventHandler(pageText, ranges, scope, selectionStart, selectionEnd, clipboard))
            .focusRequester(focusRequester)
            .focusable()
    ) {
        // The tile is drawn first so the Canvas highlights lie over it; nothing shows until a tile
        // is stored.
        tile.value?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize()) }
        Canvas(Modifier.fillMaxSize()) {
            val start = selectionStart.value
            val end = selectionEnd.value
            if (start < 0 || end < 0) return@Canvas
            val boxes = pageText.charBoxes
            // The table's values are pageText.charIndices, so selection index k is char box k.
            for (k in minOf(start, end)..maxOf(start, end)) {
                // Page y grows upward and view y grows downward. With page height 200, box top 174
                // and zoom 2, the rect starts 52 px down. Its height is top minus bottom, scaled
                // by zoom.
                val top = (pageText.pageSize.height - boxes[k * 4 + 1]) * zoom
                drawRect(
                    Color(0x663399FF),
                    Offset(boxes[k * 4] * zoom, top),
                    Size((boxes[k * 4 + 2] - boxes[k * 4]) * zoom, (boxes[k * 4 + 1] - boxes[k * 4 + 3]) * zoom),
                )
            }
        }
    }
}

/**
 * Reads and writes go through the same MutableState objects the composable observes, so a write
 * here recomposes the view.
 */
internal object PdfPageView {
    fun getSelectionStart(state: MutableState<Int>): Int = state.value

    fun setSelectionStart(state: MutableState<Int>, index: Int) {
        state.value = index
    }

    fun getSelectionEnd(state: MutableState<Int>): Int = state.value

    fun setSelectionEnd(state: MutableState<Int>, index: Int) {
        state.value = index
    }

    fun getPageImage(state: MutableState<PageSize?>): PageSize? = state.value

    fun setPageImage(state: MutableState<PageSize?>, size: PageSize) {
        state.value = size
    }

    fun getTile(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

    fun setTile(state: MutableState<ImageBitmap?>, tile: ImageBitmap) {
        state.value = tile
    }

    /**
     * The selection index of the character whose box holds the view position, or -1. A view
     * position maps to page points as (position - view origin) / zoom, with y flipped.
     */
    fun charIndexAt(
        position: Offset,
        pageText: PageText,
        ranges: RangeTable,
        viewX: Float,
        viewY: Float,
        zoom: Float,
    ): Int {
        // Example: position (100, 52), origin 0, zoom 2 and page height 200 give page point x 50,
        // y 174.
        val x = (position.x - viewX) / zoom
        val y = pageText.pageSize.height - (position.y - viewY) / zoom
        val boxes = pageText.charBoxes
        for (k in pageText.charIndices.indices) {
            // Edges count as inside. With y up, a box holds y when bottom <= y <= top. Where boxes
            // overlap, the first box in charIndices order wins.
            if (x < boxes[k * 4] || x > boxes[k * 4 + 2] || y > boxes[k * 4 + 1] || y < boxes[k * 4 + 3]) continue
            // The result is the table position whose value equals the hit char's index, so
            // selection ends are table positions, not char indices. A char that is absent from the
            // table gives -1.
            for (i in 0 until ranges.size()) {
                if (ranges.valueAt(i) == pageText.charIndices[k]) return i
            }
        }
        return -1
    }

    /**
     * The text of selection positions min..max, a line break between text rects.
     */
    fun selectedText(pageText: PageText, ranges: RangeTable, min: Int, max: Int): String {
        val text = StringBuilder()
        var lastRange = -1
        // The range is inclusive. When min is above max the loop never runs and the result is an
        // empty string.
        for (i in min..max) {
            val value = ranges.valueAt(i)
            // findRange gives the span that holds the char index, or -1; chars outside every span
            // are skipped.
            val r = ranges.findRange(value)
            if (r < 0) continue
            // A line break is added only between chars of different rects, never before the first
            // char.
            if (lastRange >= 0 && r != lastRange) text.append('\n')
            // This is the char's offset within its rect text: value 13 in span 11..14 reads index
            // 2.
            text.append(pageText.rectTexts[r][value - ranges.getRanges()[r].start])
            lastRange = r
        }
        return text.toString()
    }
}
