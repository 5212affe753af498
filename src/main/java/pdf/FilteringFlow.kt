package pdf

import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only sizes whose width and height are both positive.
class FilteringFlow(
    private val source: Flow<IntSize>
) : Flow<IntSize> {
    override suspend fun collect(collector: FlowCollector<IntSize>) {
        source.collect { value ->
            // Zero sizes, as before layout, are dropped so no empty render is requested.
            if (value.width > 0 && value.height > 0) {
                collector.emit(value)
            }
        }
    }
}
