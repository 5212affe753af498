/*
 * Builds a DocumentRenderer with page and thumbnail cache budgets, keeps it across recompositions,
 * and closes it when it is disposed.
 */
package pdf

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

@Composable
fun rememberPdfReaderState(
    cacheBytes: Long = 67108864L,
    thumbnailCacheBytes: Long = 12582912L,
): DocumentRenderer {
    val state = remember(cacheBytes, thumbnailCacheBytes) {
        DocumentRenderer(cacheBytes, thumbnailCacheBytes)
    }
    // Keyed on the renderer, so a replaced or departing renderer's effect is disposed, closing it.
    DisposableEffect(state) {
        PdfReaderStateEffect(state)
    }
    return state
}
