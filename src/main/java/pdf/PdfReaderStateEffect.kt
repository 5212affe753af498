/*
 * Closes the wrapped renderer when its composition effect is disposed.
 */
package pdf

import androidx.compose.runtime.DisposableEffectResult

class PdfReaderStateEffect(private val state: DocumentRenderer) : DisposableEffectResult {
    override fun dispose() {
        state.close()
    }
}
