/*
 * Compose UI tests for the page view. They check that the view shows the full tile, that dragging
 * and Ctrl+C copy a word, and that select-all copies while Escape clears. They also check that
 * leaving composition closes the renderer and that FilteringFlow drops empty sizes.
 */
package pdf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import kotlin.math.abs
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test

// The clipboard is the system one: run under a display (xvfb-run).
@OptIn(ExperimentalTestApi::class)
class PdfPageViewTest {
    @get:Rule
    val rule = createComposeRule()
    private val renderer = TestPdf.renderer()
    private val page get() = rule.onNodeWithTag("page")
    /**
     * Copies are read back from the system clipboard.
     */
    private val clipboard = Toolkit.getDefaultToolkit().systemClipboard

    private fun clipText() = clipboard.getData(DataFlavor.stringFlavor)

    // Shows page 0 and waits until the view shows the full tile for its size.
    private fun showPage() {
        rule.setContent { Box(Modifier.width(300.dp)) { PdfPageView(renderer, 0, Modifier.testTag("page")) } }
        // Polls for up to 10 s until the view's pixels match a FULL render at the same width.
        rule.waitUntil(10_000) {
            val shown = page.captureToImage().toPixelMap()
            // Tiles are cached by width alone, so ask for the height the view asks for: the page's 3:2, not the box's.
            val full = runBlocking { renderer.renderTile(0, shown.width, shown.width * 2 / 3, RenderMode.FULL) }!!.toPixelMap()
            // Red channels must agree within 0.05 at every pixel. A preview tile or an empty view
            // fails this, so the wait ends only on the full tile.
            shown.height == full.height && (0 until shown.width).all { x -> (0 until shown.height).all { y -> abs(shown[x, y].red - full[x, y].red) < 0.05f } }
        }
    }

    @Test
    fun showsFullTileOnceLaidOut() = showPage()

    @Test
    fun dragOverWordThenCtrlCCopiesIt() {
        showPage()
        val text = runBlocking { renderer.getPageText(0)!! }
        // The captured pixel width over the page's 300 points gives the view's zoom.
        val zoom = page.captureToImage().width / text.pageSize.width
        // Gives the center of char k in view pixels. y is flipped by subtracting the middle of the
        // box's top and bottom from the page height.
        fun center(k: Int) = with(text) {
            Offset((charBoxes[k * 4] + charBoxes[k * 4 + 2]) / 2 * zoom, (pageSize.height - charBoxes[k * 4 + 1] / 2 - charBoxes[k * 4 + 3] / 2) * zoom)
        }
        // Pressing on char 0 and releasing on char 4 selects the first five chars, "Hello".
        page.performMouseInput { moveTo(center(0)); press(); moveTo(center(2)); moveTo(center(4)); release() }
        page.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        // The clipboard is written asynchronously, so this polls rather than reads once.
        rule.waitUntil(5_000) { clipText() == "Hello" }
    }

    @Test
    fun selectAllCopiesPageTextAndEscapeClears() {
        showPage()
        // A click at the corner, away from any char box, lets the key presses reach the view.
        page.performMouseInput { click(Offset(1f, 1f)) }
        page.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.A); pressKey(Key.C) } }
        rule.waitUntil(5_000) { clipText() == "Hello world" }

        // Seeds the clipboard so that a copy with no selection can be detected as doing nothing.
        clipboard.setContents(StringSelection("unchanged"), null)
        page.performKeyInput { pressKey(Key.Escape); withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        // Nothing should change, so this waits for idle instead of polling.
        rule.waitForIdle()
        assertEquals("unchanged", clipText())
    }

    @Test
    fun leavingCompositionClosesRenderer() {
        var shown by mutableStateOf(true)
        lateinit var held: DocumentRenderer
        // The renderer lives only while this content is shown.
        rule.setContent { if (shown) held = rememberPdfReaderState() }
        runBlocking { held.loadDocument(TestPdf.bytes(), "") }
        assertNotNull(runBlocking { held.getPageImage(0) })
        shown = false
        // Close runs in the background: a call that meets it half done may fail, so wait for a plain null.
        rule.waitUntil(5_000) { runCatching { runBlocking { held.getPageImage(0) } }.let { it.isSuccess && it.getOrNull() == null } }
    }

    @Test
    fun filteringFlowPassesOnlyPositiveSizes() = runBlocking {
        // Sizes with a zero width, a zero height or both are dropped; only (3, 4) passes.
        val sizes = listOf(IntSize(0, 0), IntSize(4, 0), IntSize(0, 4), IntSize(3, 4))
        assertEquals(listOf(IntSize(3, 4)), FilteringFlow(sizes.asFlow()).toList())
    }
}
