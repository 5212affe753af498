/*
 * Turns key-down events into selection shortcuts over a page's character ranges, and returns true
 * when it handles an event so the event goes no further. Ctrl or Meta with C copies the selected
 * text to the clipboard, Ctrl or Meta with A selects from index 0 to the last range, and Escape
 * clears the selection. Both selection ends live in two MutableState values, where -1 means no
 * selection.
 */
package pdf

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.Clipboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles key-down shortcuts: copy the selected text, select everything, or clear the selection.
internal class KeyEventHandler(
    private val pageText: PageText,
    private val ranges: RangeTable,
    private val scope: CoroutineScope,
    private val selectionStart: MutableState<Int>,
    private val selectionEnd: MutableState<Int>,
    private val clipboard: Clipboard
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false so they pass on unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        // Meta counts as Ctrl so the shortcuts also work with the Command key.
        val ctrl = event.isCtrlPressed || event.isMetaPressed
        return when {
            ctrl && event.key == Key.C -> {
                val start = PdfPageView.getSelectionStart(selectionStart)
                val end = PdfPageView.getSelectionEnd(selectionEnd)
                if (start >= 0 && end >= 0) {
                    // The end can come before the start, so the two are ordered: start 9 and end 3
                    // give the range 3 to 9.
                    val minIdx = minOf(start, end)
                    val maxIdx = maxOf(start, end)
                    val selected = PdfPageView.selectedText(pageText, ranges, minIdx, maxIdx)
                    if (selected.length > 0) {
                        // setClipEntry suspends, so it runs in a launched coroutine while the
                        // handler returns at once.
                        scope.launch { clipboard.setClipEntry(ClipEntries.fromText(selected)) }
                    }
                }
                // Copy is consumed even when nothing is selected or the text is empty.
                true
            }
            ctrl && event.key == Key.A -> {
                // With an empty table maxIdx is -1 and the selection is left as it was.
                val maxIdx = ranges.size() - 1
                if (maxIdx >= 0) {
                    PdfPageView.setSelectionStart(selectionStart, 0)
                    PdfPageView.setSelectionEnd(selectionEnd, maxIdx)
                }
                true
            }
            event.key == Key.Escape -> {
                PdfPageView.setSelectionStart(selectionStart, -1)
                PdfPageView.setSelectionEnd(selectionEnd, -1)
                true
            }
            else -> false
        }
    }
}
