package pdf

/**
 * A run of char indices, start inclusive and end exclusive.
 */
internal data class Span(val start: Int, val end: Int)
