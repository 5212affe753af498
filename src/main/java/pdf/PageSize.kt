package pdf

/**
 * Page size in points.
 */
data class PageSize(val width: Float, val height: Float) {
    /**
     * For a 300 x 200 page this gives 1.5. A zero height gives infinity or NaN, not an exception.
     */
    fun aspectRatio(): Float = width / height
}

/**
 * The page size under the name getPageImage gives it.
 */
typealias PageImage = PageSize
