/*
 * Builds the test document in memory with PDFBox on each call, and gives a renderer that has
 * already loaded it.
 */
package pdf

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination

/** A 300 x 200 pt PDF of two pages of words, with a title, an author, a URI link and a link to page 2. */
internal object TestPdf {
    /**
     * Page i shows words[i].
     */
    val words = listOf("Hello world", "Second page")
    const val URI = "https://example.org/"

    fun bytes(): ByteArray = PDDocument().use { doc ->
        val pages = List(2) { PDPage(PDRectangle(300f, 200f)).also(doc::addPage) }
        pages.forEachIndexed { i, page ->
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                // The baseline starts at x 20, y 150 points from the bottom, in 24 pt Helvetica.
                it.newLineAtOffset(20f, 150f)
                it.showText(words[i])
                it.endText()
            }
        }
        pages[0].annotations.add(PDAnnotationLink().apply {
            // PDRectangle takes x, y, width and height, so this box spans x 20..100 and y 20..50.
            rectangle = PDRectangle(20f, 20f, 80f, 30f)
            action = PDActionURI().apply { uri = URI }
        })
        pages[0].annotations.add(PDAnnotationLink().apply {
            // This box spans x 150..230, and the link's destination is page index 1.
            rectangle = PDRectangle(150f, 20f, 80f, 30f)
            destination = PDPageFitDestination().apply { page = pages[1] }
        })
        doc.documentInformation.title = "Test title"
        doc.documentInformation.author = "Test author"
        // The document is saved inside use, while it is still open.
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    /**
     * loadDocument runs to completion here, so each caller receives a ready document.
     */
    fun renderer(): DocumentRenderer = DocumentRenderer().apply { runBlocking { loadDocument(bytes(), "") } }
}
