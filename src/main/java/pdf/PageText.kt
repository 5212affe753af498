package pdf

/**
 * Boxes hold four floats each: left, top, right, bottom in page points, y up from the page's
 * bottom. charIndices[i] is the index into the page text of the char whose box starts at
 * charBoxes[i * 4].
 */
class PageText(
    val pageIndex: Int,
    val pageSize: PageSize,
    val rectBoxes: FloatArray,
    val rectTexts: Array<String>,
    val charIndices: IntArray,
    val charBoxes: FloatArray,
) {
    companion object {
        /**
         * Page -1 with empty arrays means "no text". The page view shows this before text arrives
         * and when getPageText gives null.
         */
        fun empty(): PageText =
            PageText(-1, PageSize(0f, 0f), FloatArray(0), emptyArray(), IntArray(0), FloatArray(0))
    }
}
