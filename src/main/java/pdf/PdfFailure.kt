/*
 * Sealed failure type for PDF operations; NativeFailure carries message and cause.
 */
package pdf

sealed class PdfFailure(
    open val message: String,
    private val cause: Throwable?,
) {

    data class NativeFailure(
        override val message: String,
        val cause: Throwable?,
    ) : PdfFailure(message, cause)
}
