// Stand-in for the native PDFium bridge, backed by Apache PDFBox. Handles are ids in a table
// (0 = failure); boxes are four floats: left, top, right, bottom in page points, y up from the
// page's bottom.
package dev.nucleusframework.pdfium.jvm

import java.awt.Color
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.io.IOException
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import org.jetbrains.skia.impl.BufferUtil

object PdfiumBridge {
    // PDFium's error codes.
    private const val ERR_FORMAT = 3
    private const val ERR_PASSWORD = 4
    private const val ERR_PAGE = 6

    private class Page(val doc: PDDocument, val index: Int) {
        val pdPage = doc.getPage(index)
        val width = pdPage.cropBox.width
        val height = pdPage.cropBox.height
        val rects by lazy { TextLayout(this).apply { read() }.rects }
        val chars by lazy { rects.flatMap { it.chars } }
        val links by lazy { readLinks(this) }
    }

    private class Char(val index: Int, val box: FloatArray)

    private class Rect(val text: String, val chars: List<Char>) {
        val box = floatArrayOf(
            chars.minOf { it.box[0] }, chars.maxOf { it.box[1] },
            chars.maxOf { it.box[2] }, chars.minOf { it.box[3] },
        )
    }

    private class Link(val box: FloatArray, val uri: String?, val target: Int)

    /** One rect a line, its words joined by spaces; char indices run over the rect texts in order. */
    private class TextLayout(private val page: Page) : PDFTextStripper() {
        val rects = mutableListOf<Rect>()
        private var line = mutableListOf<Char>()
        private val text = StringBuilder()
        private var next = 0

        fun read() {
            sortByPosition = true
            startPage = page.index + 1
            endPage = page.index + 1
            getText(page.doc)
            writeLineSeparator()
        }

        private fun add(c: kotlin.Char, box: FloatArray) {
            text.append(c)
            line.add(Char(next++, box))
        }

        override fun writeString(string: String, positions: List<TextPosition>) {
            for (p in positions) {
                val left = p.xDirAdj
                val bottom = page.height - p.yDirAdj
                val box = floatArrayOf(left, bottom + p.heightDir, left + p.widthDirAdj, bottom)
                // A space before the word spans the gap from the word before it.
                if (p === positions.first() && line.isNotEmpty()) {
                    add(' ', floatArrayOf(line.last().box[2], box[1], left, bottom))
                }
                p.unicode.forEach { add(it, box) }
            }
        }

        override fun writeLineSeparator() {
            if (line.isEmpty()) return
            rects.add(Rect(text.toString(), line))
            line = mutableListOf()
            text.clear()
        }
    }

    @Volatile
    private var lastError = 0
    private val ids = AtomicLong()
    private val handles = ConcurrentHashMap<Long, Any>()

    private fun put(value: Any): Long = ids.incrementAndGet().also { handles[it] = value }

    private inline fun <reified T> get(handle: Long): T = handles[handle] as T

    fun nGetLastError(): Int = lastError

    fun nAllocBuffer(bytes: ByteArray): Long = put(bytes.copyOf())

    fun nFreeBuffer(buffer: Long) {
        handles.remove(buffer)
    }

    fun nOpenDocumentFromMemory(buffer: Long, size: Int, password: String): Long = try {
        put(Loader.loadPDF(get<ByteArray>(buffer).copyOf(size), password))
    } catch (e: InvalidPasswordException) {
        lastError = ERR_PASSWORD
        0L
    } catch (e: IOException) {
        lastError = ERR_FORMAT
        0L
    }

    fun nCloseDocument(doc: Long) {
        (handles.remove(doc) as PDDocument?)?.close()
    }

    fun nInitFormEnv(doc: Long): Long = put(get<PDDocument>(doc))

    fun nCloseFormEnv(form: Long) {
        handles.remove(form)
    }

    fun nGetPageCount(doc: Long): Int = get<PDDocument>(doc).numberOfPages

    fun nGetMeta(doc: Long, key: String): String? =
        get<PDDocument>(doc).documentInformation.getCustomMetadataValue(key)

    fun nLoadPage(doc: Long, index: Int): Long {
        val document = get<PDDocument>(doc)
        if (index !in 0 until document.numberOfPages) {
            lastError = ERR_PAGE
            return 0L
        }
        return put(Page(document, index))
    }

    fun nClosePage(page: Long) {
        handles.remove(page)
    }

    fun nGetPageWidth(page: Long): Float = get<Page>(page).width

    fun nGetPageHeight(page: Long): Float = get<Page>(page).height

    /** Renders into BGRA premultiplied pixels, Skia's N32 here; flags 1 (FULL) draws annotations. */
    fun nRenderPageToAddress(page: Long, form: Long, address: Long, width: Int, height: Int, flags: Int): Boolean {
        val p = get<Page>(page)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE)
        val graphics = image.createGraphics()
        graphics.background = Color.WHITE
        graphics.clearRect(0, 0, width, height)
        val renderer = PDFRenderer(p.doc)
        renderer.setAnnotationsFilter { flags and 1 != 0 && (it !is PDAnnotationWidget || form != 0L) }
        renderer.renderPageToGraphics(p.index, graphics, width / p.width, height / p.height)
        graphics.dispose()
        val pixels = (image.raster.dataBuffer as DataBufferInt).data
        BufferUtil.getByteBufferFromPointer(address, width * height * 4)
            .order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(pixels)
        return true
    }

    fun nCountTextRects(page: Long): Int = get<Page>(page).rects.size

    fun nExtractTextRects(page: Long, boxes: FloatArray, texts: Array<String?>): Int {
        val rects = get<Page>(page).rects.take(texts.size)
        rects.forEachIndexed { i, rect ->
            rect.box.copyInto(boxes, i * 4)
            texts[i] = rect.text
        }
        return rects.size
    }

    fun nCountPageChars(page: Long): Int = get<Page>(page).chars.size

    fun nExtractCharBoxes(page: Long, indices: IntArray, boxes: FloatArray): Int {
        val chars = get<Page>(page).chars.take(indices.size)
        chars.forEachIndexed { i, c ->
            indices[i] = c.index
            c.box.copyInto(boxes, i * 4)
        }
        return chars.size
    }

    fun nCountPageLinks(doc: Long, page: Long): Int = get<Page>(page).links.size

    /** targets carries the target page index of an in-document link, -1 for a web link. */
    fun nExtractPageLinks(
        doc: Long,
        page: Long,
        boxes: FloatArray,
        uris: Array<String?>,
        targets: IntArray,
        isWeb: BooleanArray,
    ): Int {
        val links = get<Page>(page).links.take(uris.size)
        links.forEachIndexed { i, link ->
            link.box.copyInto(boxes, i * 4)
            uris[i] = link.uri
            targets[i] = link.target
            isWeb[i] = link.uri != null
        }
        return links.size
    }

    private fun readLinks(page: Page): List<Link> {
        val catalog = page.doc.documentCatalog
        return page.pdPage.annotations.filterIsInstance<PDAnnotationLink>().mapNotNull { link ->
            val r = link.rectangle
            val box = floatArrayOf(r.lowerLeftX, r.upperRightY, r.upperRightX, r.lowerLeftY)
            val action = link.action
            if (action is PDActionURI) return@mapNotNull Link(box, action.uri, -1)
            val dest = (action as? PDActionGoTo)?.destination ?: link.destination
            val target = when (dest) {
                is PDPageDestination -> dest.retrievePageNumber()
                is PDNamedDestination -> catalog.findNamedDestinationPage(dest)?.retrievePageNumber() ?: -1
                else -> -1
            }
            if (target >= 0) Link(box, null, target) else null
        }
    }
}
