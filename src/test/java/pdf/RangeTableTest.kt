/*
 * Checks RangeTable.findRange at span edges. The start is inclusive and the end exclusive, and
 * gaps, negatives and values past the last span give -1.
 */
package pdf

import org.junit.Assert.assertEquals
import org.junit.Test

class RangeTableTest {
    @Test
    fun findsRangeAtSpanEdges() {
        val table = RangeTable(IntArray(0), arrayOf(Span(0, 5), Span(5, 6), Span(8, 11)))
        val found = listOf(-1, 0, 4, 5, 6, 7, 8, 10, 11).map(table::findRange)
        assertEquals(listOf(-1, 0, 0, 1, -1, -1, 2, 2, -1), found)
    }
}
