/*
 * Holds a page's links and size; empty() uses page -1 and a zero size.
 */
package pdf

data class PageLinks(val pageIndex: Int, val size: PageSize, val links: List<PdfLink>) {
    companion object {
        fun empty(): PageLinks = PageLinks(-1, PageSize(0f, 0f), emptyList())
    }
}
