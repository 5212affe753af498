/*
 * A link rectangle on a page, with an optional URI and a destination page index.
 */
package pdf

data class PdfLink(
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float,
    val uri: String?,
    val destPageIndex: Int
)
