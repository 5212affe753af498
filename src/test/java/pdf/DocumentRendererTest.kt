/*
 * Exercises DocumentRenderer against TestPdf's two-page document. It covers metadata and load
 * failure, page size, tile rendering and caching, text with char boxes, and links. Each test
 * starts from a renderer that has already loaded the document.
 */
package pdf

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DocumentRendererTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own loaded renderer.
     */
    private val renderer = TestPdf.renderer()

    @Test
    fun opensDocumentOrReportsFailure() = runBlocking {
        assertEquals(2, renderer.pageCount)
        assertNull(renderer.loadState)
        assertEquals("Test title", renderer.viewState.title)
        assertEquals("Test author", renderer.viewState.author)

        // Loading bytes that are not a PDF replaces the loaded document. The message must carry
        // error 3, and the page count and metadata fall back to their empty values.
        renderer.loadDocument("not a pdf".toByteArray(), "")
        assertTrue(renderer.loadState!!.message, renderer.loadState!!.message.contains("err=3"))
        assertEquals(0, renderer.pageCount)
        assertEquals(PdfMetadata(), renderer.viewState)
    }

    @Test
    fun givesPageSizeInPoints() = runBlocking {
        assertEquals(PageSize(300f, 200f), renderer.getPageImage(1))
    }

    @Test
    fun rendersTilesAndCachesFullOnes() = runBlocking {
        // Rendering at the page's own 300 x 200 size gives one pixel per point.
        val tile = renderer.renderTile(0, 300, 200, RenderMode.FULL)!!
        assertEquals(300 to 200, tile.width to tile.height)
        val pixels = tile.toPixelMap()
        // The words stand between x 20 and about 150, above the baseline at y 50.
        assertTrue((20..150).any { x -> (30..50).any { y -> pixels[x, y].red < 0.3f } })
        // Rows 60 to 130 lie below the text, whose baseline at page y 150 flips to image y 50.
        // They also lie above the link boxes at image y 150 to 180, so they must be white.
        assertTrue((0 until 300).all { x -> (60 until 140 step 10).all { y -> pixels[x, y].red > 0.9f } })

        // A repeated FULL request returns the cached image itself.
        assertSame(tile, renderer.renderTile(0, 300, 200, RenderMode.FULL))
        val preview = renderer.renderTile(0, 300, 200, RenderMode.PREVIEW)
        // PREVIEW renders are not cached: each call returns a new image.
        assertNotSame(preview, renderer.renderTile(0, 300, 200, RenderMode.PREVIEW))
        // A zero width gives null, and so does page 2, which is past the last page.
        assertNull(renderer.renderTile(0, 0, 200, RenderMode.FULL))
        assertNull(renderer.renderTile(2, 300, 200, RenderMode.FULL))

        // On one UI thread, a load started while a render runs doesn't leave that render's tile cached.
        Executors.newSingleThreadExecutor().asCoroutineDispatcher().use { ui ->
            withContext(ui) {
                // The render is queued on the single thread. yield lets it start before the load
                // runs on the same thread.
                val inFlight = async { renderer.renderTile(1, 300, 200, RenderMode.FULL) }
                yield()
                renderer.loadDocument(TestPdf.bytes(), "")
                // After the reload, the same request must yield a new tile, not the one from the
                // interrupted render.
                assertNotSame(inFlight.await(), renderer.renderTile(1, 300, 200, RenderMode.FULL))
            }
        }
    }

    @Test
    fun givesPageTextWithCharBoxes() = runBlocking {
        val text = renderer.getPageText(0)!!
        // The page's single line of text is one rect.
        assertEquals(listOf("Hello world"), text.rectTexts.toList())
        // Each char has four floats: left, top, right and bottom.
        assertEquals(text.charIndices.size * 4, text.charBoxes.size)
        val ranges = RangeTable(text.charIndices, arrayOf(Span(0, text.rectTexts[0].length)))
        // Selecting positions 0 through the last one gives back the whole line.
        assertEquals("Hello world", PdfPageView.selectedText(text, ranges, 0, ranges.size() - 1))
    }

    @Test
    fun givesLinksWithBoxes() = runBlocking {
        val links = renderer.getPageMetrics(0)!!.links
        // PDRectangle(20, 20, 80, 30) gives edges at x 20..100 and y 20..50. The web link targets
        // -1, and the other link targets page index 1.
        assertEquals(
            listOf(PdfLink(20f, 20f, 100f, 50f, TestPdf.URI, -1), PdfLink(150f, 20f, 230f, 50f, null, 1)),
            links,
        )
    }
}
