package pdf

import Z.aB
import aK.b
import aK.c
import aK.d
import aK.e
import aU.h_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles key-down shortcuts: copy the selected text, select everything, or clear the selection.
internal class KeyEventHandler(
    private val pageText: PageText,
    private val ranges: RangeTable,
    private val scope: CoroutineScope,
    private val selectionStart: aB<Int>,
    private val selectionEnd: aB<Int>,
    private val sink: h_2
) : (c) -> Boolean {

    override fun invoke(event: c): Boolean {
        // Only key-down events are handled; other event types are left unconsumed.
        if (!d.a(e.d(event), d.a.c())) return false
        // Either of two modifier checks counts as the shortcut modifier.
        val ctrl = e.f(event) || e.g(event)
        return when {
            // Copy is consumed even with no selection, so the key does nothing else.
            ctrl && b.a(e.b(event), b.a.g()) -> {
                val start = PdfPageView.getSelectionStart(selectionStart)
                val end = PdfPageView.getSelectionEnd(selectionEnd)
                if (start >= 0 && end >= 0) {
                    // Start may lie after end when dragged backwards, so the pair is ordered
                    // first.
                    val minIdx = minOf(start, end)
                    val maxIdx = maxOf(start, end)
                    val selected = PdfPageView.selectedText(pageText, ranges, minIdx, maxIdx)
                    if (selected.length > 0) {
                        // The clipboard write suspends, so it runs in the scope rather than the
                        // key callback.
                        scope.launch { sink.a(ClipEntries.fromText(selected)) }
                    }
                }
                true
            }
            ctrl && b.a(e.b(event), b.a.e()) -> {
                // An empty table gives -1, leaving the selection untouched.
                val maxIdx = ranges.size() - 1
                if (maxIdx >= 0) {
                    PdfPageView.setSelectionStart(selectionStart, 0)
                    PdfPageView.setSelectionEnd(selectionEnd, maxIdx)
                }
                true
            }
            // Clearing needs no modifier; -1 marks no selection.
            b.a(e.b(event), b.a.C()) -> {
                PdfPageView.setSelectionStart(selectionStart, -1)
                PdfPageView.setSelectionEnd(selectionEnd, -1)
                true
            }
            else -> false
        }
    }
}
