package pdf

import bl.q

// Passes on only sizes whose width and height are both positive.
class FilteringFlow(
    private val source: iy.f<q>
) : iy.f<q> {
    override suspend fun collect(collector: iy.g<q>) {
        source.collect { value ->
            val packed = value.a()
            // Upper 32 bits hold the width, lower 32 bits the height.
            val width = (packed shr 32).toInt()
            val height = (packed and 4294967295L).toInt()
            // Zero sizes, as before layout, are dropped so no empty render is requested.
            if (width > 0 && height > 0) {
                collector.emit(value)
            }
        }
    }
}
