// Example: a window that shows a PDF's title, page count and pages, and prints each page's links.
// Started by the README's command, with the file and an optional password as arguments.
package example

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.io.File
import pdf.PdfPageView
import pdf.rememberPdfReaderState

/**
 * Both arguments are read by position: args[0] is the file path and doubles as the window title,
 * and args[1] is the optional password.
 */
fun main(args: Array<String>) = application {
    Window(onCloseRequest = ::exitApplication, title = args[0]) {
        val renderer = rememberPdfReaderState()
        // Keyed on the renderer, so loading and the link dump run once for each renderer. The link
        // loop only starts after loadDocument returns.
        LaunchedEffect(renderer) {
            renderer.loadDocument(File(args[0]).readBytes(), args.getOrElse(1) { "" })
            for (page in 0 until renderer.pageCount) {
                // getPageMetrics may give null, which skips the page. Pages print one-based.
                renderer.getPageMetrics(page)?.links?.forEach { println("page ${page + 1}: $it") }
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // A non-null loadState shows its message instead of the summary. A document without a
            // title falls back to the path.
            BasicText(renderer.loadState?.message ?: "${renderer.viewState.title ?: args[0]}: ${renderer.pageCount} pages")
            for (page in 0 until renderer.pageCount) PdfPageView(renderer, page)
        }
    }
}
