package pdf

/**
 * Entry i's box starts at boxes[i * 4], so boxes needs count * 4 floats and the other arrays need
 * count entries. Any shortfall throws an index error.
 */
internal object LinkBuilder {
    /**
     * Reads the first count entries: boxes hold left, top, right, bottom per link; a web link
     * carries its URI, any other the target page index from targets.
     */
    fun build(
        pageIndex: Int,
        size: PageSize,
        boxes: FloatArray,
        uris: Array<String?>,
        targets: IntArray,
        isWeb: BooleanArray,
        count: Int,
    ): PageLinks = PageLinks(pageIndex, size, List(count) { i ->
        PdfLink(
            left = boxes[i * 4],
            bottom = boxes[i * 4 + 3],
            right = boxes[i * 4 + 2],
            top = boxes[i * 4 + 1],
            uri = if (isWeb[i]) uris[i] else null,
            destPageIndex = if (isWeb[i]) -1 else targets[i],
        )
    })
}
