package pdf

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType

// On a pointer down, anchors the selection at the character under the pointer; dragging moves the selection end.
internal class SearchResultHandler(
    private val pageText: PageText,
    private val ranges: RangeTable,
    private val viewX: Float,
    private val viewY: Float,
    private val zoom: Float,
    private val matches: FocusRequester,
    private val firstMatch: MutableState<Int>,
    private val lastMatch: MutableState<Int>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture gesture@{
            val y = awaitFirstDown(requireUnconsumed = false)
            // Gestures of other pointer types are ignored.
            if (y.type != PointerType.Mouse) return@gesture
            // A failure here is swallowed so selection still proceeds.
            runCatching { matches.requestFocus() }
            val firstIdx = PdfPageView.charIndexAt(y.position, pageText, ranges, viewX, viewY, zoom)
            // A press off any character clears the selection instead of anchoring it.
            if (firstIdx >= 0) {
                PdfPageView.setSelectionStart(firstMatch, firstIdx)
                PdfPageView.setSelectionEnd(lastMatch, firstIdx)
            } else {
                PdfPageView.setSelectionStart(firstMatch, -1)
                PdfPageView.setSelectionEnd(lastMatch, -1)
            }
            // The down is consumed so outer handlers do not also react.
            y.consume()
            val id = y.id
            // Only this pointer's drag moves the selection end.
            drag(id) { change -> scrollToMatch(change) }
        }
    }

    private fun scrollToMatch(y: PointerInputChange) {
        val idx = PdfPageView.charIndexAt(y.position, pageText, ranges, viewX, viewY, zoom)
        // Dragging over empty space keeps the last valid end.
        if (idx >= 0) {
            PdfPageView.setSelectionEnd(lastMatch, idx)
        }
        y.consume()
    }
}
