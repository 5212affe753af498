package pdf

import Z.aB
import ay.F
import aM.C
import aM.I
import aM.K
import aM.y
import k.ak
import k.v
import k.G

// On a pointer down, anchors the selection at the character under the pointer; dragging moves the selection end.
internal class SearchResultHandler(
    private val pageText: PageText,
    private val ranges: RangeTable,
    private val viewX: Float,
    private val viewY: Float,
    private val zoom: Float,
    private val matches: F,
    private val firstMatch: aB<Int>,
    private val lastMatch: aB<Int>
) : C {

    override suspend fun a(i: I) {
        G.a(i) gesture@{
            val y = ak.a(this, false)
            // Gestures of other pointer types are ignored.
            if (!K.a(y.h(), K.a.c())) return@gesture
            // A failure here is swallowed so selection still proceeds.
            runCatching { matches.a() }
            val firstIdx = PdfPageView.charIndexAt(y.c(), pageText, ranges, viewX, viewY, zoom)
            // A press off any character clears the selection instead of anchoring it.
            if (firstIdx >= 0) {
                PdfPageView.setSelectionStart(firstMatch, firstIdx)
                PdfPageView.setSelectionEnd(lastMatch, firstIdx)
            } else {
                PdfPageView.setSelectionStart(firstMatch, -1)
                PdfPageView.setSelectionEnd(lastMatch, -1)
            }
            // The down is consumed so outer handlers do not also react.
            y.n()
            val id = y.a()
            // Only this pointer's drag moves the selection end.
            v.a(this, id) { change -> scrollToMatch(change) }
        }
    }

    private fun scrollToMatch(y: y) {
        val idx = PdfPageView.charIndexAt(y.c(), pageText, ranges, viewX, viewY, zoom)
        // Dragging over empty space keeps the last valid end.
        if (idx >= 0) {
            PdfPageView.setSelectionEnd(lastMatch, idx)
        }
        y.n()
    }
}
