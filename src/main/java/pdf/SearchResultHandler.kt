/*
 * Selects text on a page with mouse press and drag. A press sets both selection ends to the
 * character under the pointer, or to -1 when there is none, and each drag move then sets only the
 * end. charIndexAt maps pointer positions to indices using the view offset and zoom fixed at
 * construction. The selection lives in two MutableState values.
 */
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
    private val focusRequester: FocusRequester,
    private val selectionStart: MutableState<Int>,
    private val selectionEnd: MutableState<Int>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture gesture@{
            val down = awaitFirstDown(requireUnconsumed = false)
            // Touch and stylus presses end the gesture here without being consumed.
            if (down.type != PointerType.Mouse) return@gesture
            // runCatching keeps a failed focus request from ending the gesture.
            runCatching { focusRequester.requestFocus() }
            val firstIdx = PdfPageView.charIndexAt(down.position, pageText, ranges, viewX, viewY, zoom)
            if (firstIdx >= 0) {
                PdfPageView.setSelectionStart(selectionStart, firstIdx)
                PdfPageView.setSelectionEnd(selectionEnd, firstIdx)
            } else {
                PdfPageView.setSelectionStart(selectionStart, -1)
                PdfPageView.setSelectionEnd(selectionEnd, -1)
            }
            down.consume()
            // The drag lasts until the pointer lifts, and every move is passed to
            // moveSelectionEnd.
            drag(down.id) { change -> moveSelectionEnd(change) }
        }
    }

    private fun moveSelectionEnd(change: PointerInputChange) {
        val idx = PdfPageView.charIndexAt(change.position, pageText, ranges, viewX, viewY, zoom)
        // A negative index means no character is under the pointer, so the end keeps its last
        // value and the selection is not cleared.
        if (idx >= 0) {
            PdfPageView.setSelectionEnd(selectionEnd, idx)
        }
        change.consume()
    }
}
