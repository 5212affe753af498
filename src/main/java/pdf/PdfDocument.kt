/*
 * Wraps an opened PDF whose state is split into parallel slots: slot i holds a document handle, a
 * form handle, a worker dispatcher and an executor. Each page query picks a slot round-robin and
 * runs all of its native calls on that slot's dispatcher, so a handle is only touched from its own
 * worker. Every query loads the page, reads from it and closes it in a finally block. Page count
 * and metadata are read once from slot 0 during construction. close() tears everything down and
 * should run once, after all queries have finished.
 */
package pdf

import render.RenderedTile
import render.toRenderedTile
import dev.nucleusframework.pdfium.jvm.PdfiumBridge
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

internal class PdfDocument(
    private val nativeBuffer: Long,
    private val bufferSize: Int,
    private val docHandles: LongArray,
    private val formHandles: LongArray,
    private val dispatchers: Array<CoroutineDispatcher>,
    private val executors: Array<ExecutorService>,
) {

    /**
     * Read during construction on the constructing thread, not on a slot dispatcher.
     */
    val pageCount: Int = PdfiumBridge.nGetPageCount(docHandles[0])

    val metadata: PdfMetadata = PdfMetadata(
        title    = PdfiumBridge.nGetMeta(docHandles[0], "Title"),
        author   = PdfiumBridge.nGetMeta(docHandles[0], "Author"),
        subject  = PdfiumBridge.nGetMeta(docHandles[0], "Subject"),
        keywords = PdfiumBridge.nGetMeta(docHandles[0], "Keywords"),
        creator  = PdfiumBridge.nGetMeta(docHandles[0], "Creator"),
        producer = PdfiumBridge.nGetMeta(docHandles[0], "Producer"),
    )

    /**
     * Shared across concurrent callers; the mask in nextSlot clears the sign bit so the index
     * stays non-negative after overflow, e.g. Int.MIN_VALUE and Int.MAX_VALUE gives 0.
     */
    private val nextIndex = AtomicInteger(0)

    // Round-robin over the per-document worker slots.
    private fun nextSlot(): Int =
        (nextIndex.getAndIncrement() and Int.MAX_VALUE) % docHandles.size

    suspend fun getPageSize(pageIndex: Int): PageSize {
        val slot = nextSlot()
        return withContext(dispatchers[slot]) {
            val handle = PdfiumBridge.nLoadPage(docHandles[slot], pageIndex)
            // An unloadable page yields a 0x0 size instead of an exception.
            if (handle == 0L) return@withContext PageSize(0f, 0f)
            try {
                PageSize(
                    width = PdfiumBridge.nGetPageWidth(handle),
                    height = PdfiumBridge.nGetPageHeight(handle),
                )
            } finally {
                // The page is closed even if reading its width or height throws.
                PdfiumBridge.nClosePage(handle)
            }
        }
    }

    suspend fun renderPage(pageIndex: Int, width: Int, height: Int, mode: RenderMode): RenderedTile {
        val slot = nextSlot()
        return withContext(dispatchers[slot]) {
            val docHandle = docHandles[slot]
            // A premultiplied N32 bitmap of width×height pixels is the target that PDFium writes
            // into.
            val info = ImageInfo.makeN32(width, height, ColorAlphaType.PREMUL)
            val bitmap = Bitmap()
            bitmap.allocPixels(info)
            val pixmap = bitmap.peekPixels() ?: error("Skia peekPixels returned null")
            // This raw address goes to native code, which writes straight into the bitmap's pixel
            // memory, so the bitmap must stay referenced until the render returns.
            val pixelAddress = pixmap.addr

            // Unlike the other queries, a page that fails to load here throws instead of returning
            // an empty result.
            val pageHandle = PdfiumBridge.nLoadPage(docHandle, pageIndex)
            if (pageHandle == 0L) {
                error("PDFium load page $pageIndex failed (err=${PdfiumBridge.nGetLastError()})")
            }
            try {
                // PREVIEW passes 0L in place of the form handle; only FULL hands over the slot's
                // form environment.
                val formHandle = if (mode == RenderMode.FULL) formHandles[slot] else 0L
                val rendered = PdfiumBridge.nRenderPageToAddress(
                    pageHandle,
                    formHandle,
                    pixelAddress,
                    width,
                    height,
                    modeFlag(mode),
                )
                if (!rendered) {
                    error("PDFium render failed (err=${PdfiumBridge.nGetLastError()})")
                }
            } finally {
                PdfiumBridge.nClosePage(pageHandle)
            }
            // Built after the page is closed, since the conversion only reads the already filled
            // bitmap.
            bitmap.toRenderedTile()
        }
    }

    suspend fun getPageText(pageIndex: Int): PageText {
        val slot = nextSlot()
        return withContext(dispatchers[slot]) {
            val handle = PdfiumBridge.nLoadPage(docHandles[slot], pageIndex)
            // An unloadable page yields empty text rather than an error.
            if (handle == 0L) return@withContext PageText.empty()
            try {
                val size = PageSize(PdfiumBridge.nGetPageWidth(handle), PdfiumBridge.nGetPageHeight(handle))

                val rectCount = PdfiumBridge.nCountTextRects(handle)
                val rectBoxes: FloatArray
                val rectTexts: Array<String>
                if (rectCount > 0) {
                    // Four floats per rectangle, sized from the count reported just above.
                    val boxes = FloatArray(rectCount * 4)
                    val texts = Array<String?>(rectCount) { null }
                    val got = PdfiumBridge.nExtractTextRects(handle, boxes, texts)
                    // If the extractor fills fewer entries than counted, both arrays are trimmed
                    // to that number, e.g. 10 counted and 7 returned keeps 28 floats and 7
                    // strings; a null string becomes "".
                    rectBoxes = if (got == rectCount) boxes else boxes.copyOf(got * 4)
                    rectTexts = Array(got) { texts[it] ?: "" }
                } else {
                    rectBoxes = FloatArray(0)
                    rectTexts = emptyArray()
                }

                // Per-character data is kept in parallel arrays: entry k has its index in
                // charIndices and four floats in charBoxes, trimmed to the returned count like the
                // rectangles.
                val charTotal = PdfiumBridge.nCountPageChars(handle)
                val charIndices: IntArray
                val charBoxes: FloatArray
                if (charTotal > 0) {
                    val indices = IntArray(charTotal)
                    val boxes = FloatArray(charTotal * 4)
                    val got = PdfiumBridge.nExtractCharBoxes(handle, indices, boxes)
                    charIndices = if (got == charTotal) indices else indices.copyOf(got)
                    charBoxes = if (got == charTotal) boxes else boxes.copyOf(got * 4)
                } else {
                    charIndices = IntArray(0)
                    charBoxes = FloatArray(0)
                }

                PageText(
                    pageIndex = pageIndex,
                    pageSize = size,
                    rectBoxes = rectBoxes,
                    rectTexts = rectTexts,
                    charIndices = charIndices,
                    charBoxes = charBoxes,
                )
            } finally {
                PdfiumBridge.nClosePage(handle)
            }
        }
    }

    suspend fun getPageLinks(pageIndex: Int): PageLinks {
        val slot = nextSlot()
        return withContext(dispatchers[slot]) {
            val docHandle = docHandles[slot]
            val pageHandle = PdfiumBridge.nLoadPage(docHandle, pageIndex)
            if (pageHandle == 0L) return@withContext PageLinks.empty()
            try {
                val size = PageSize(
                    width = PdfiumBridge.nGetPageWidth(pageHandle),
                    height = PdfiumBridge.nGetPageHeight(pageHandle),
                )
                // Link extraction may be missing from the loaded native library.
                val total = try {
                    PdfiumBridge.nCountPageLinks(docHandle, pageHandle)
                } catch (e: UnsatisfiedLinkError) {
                    // The page size is still reported, with no links, when the native entry point
                    // is absent.
                    return@withContext PageLinks(pageIndex, size, emptyList())
                }
                // A zero or negative count skips allocation and extraction.
                if (total <= 0) return@withContext PageLinks(pageIndex, size, emptyList())

                // Output arrays are pre-sized for the counted links, and LinkBuilder also receives
                // the number of entries the extractor actually filled.
                val boxes = FloatArray(total * 4)
                val uris = Array<String?>(total) { null }
                val targets = IntArray(total)
                val isWeb = BooleanArray(total)
                val got = PdfiumBridge.nExtractPageLinks(
                    docHandle, pageHandle, boxes, uris, targets, isWeb,
                )
                LinkBuilder.build(pageIndex, size, boxes, uris, targets, isWeb, got)
            } finally {
                PdfiumBridge.nClosePage(pageHandle)
            }
        }
    }

    fun close() {
        // Blocks the calling thread until every slot has been closed on its own dispatcher.
        runBlocking {
            for (i in docHandles.indices) {
                withContext(dispatchers[i]) {
                    // The form environment is closed before the document it was created from.
                    PdfiumBridge.nCloseFormEnv(formHandles[i])
                    PdfiumBridge.nCloseDocument(docHandles[i])
                }
            }
        }
        // Freed only after every document opened from it has been closed.
        PdfiumBridge.nFreeBuffer(nativeBuffer)
        // The executors are shut down last because the withContext calls above still run on them.
        executors.forEach { it.shutdown() }
    }

    private fun modeFlag(mode: RenderMode): Int = when (mode) {
        // These integers are the render flag passed to nRenderPageToAddress.
        RenderMode.PREVIEW -> 0
        RenderMode.FULL    -> 1
    }
}
