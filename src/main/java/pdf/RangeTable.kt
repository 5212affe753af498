/*
 * Pairs an int array with an array of spans and binary-searches the spans for the one containing a
 * value.
 */
package pdf

internal class RangeTable(private val values: IntArray, private val ranges: Array<Span>) {
    fun size(): Int {
        return values.size
    }

    fun valueAt(index: Int): Int {
        return values[index]
    }

    /**
     * Returns the index of the span where start <= value < end, or -1; spans must be sorted and
     * non-overlapping, e.g. value 5 in [0,3),[3,8) gives 1.
     */
    fun findRange(value: Int): Int {
        var lo = 0
        var hi = ranges.size - 1
        while (lo <= hi) {
            // Unsigned shift halves the sum correctly even if it overflows Int.
            val mid = (lo + hi) ushr 1
            val range = ranges[mid]
            if (value < range.start) {
                hi = mid - 1
                continue
            }
            if (value >= range.end) {
                lo = mid + 1
                continue
            }
            return mid
        }
        return -1
    }

    fun getRanges(): Array<Span> {
        return ranges
    }
}
