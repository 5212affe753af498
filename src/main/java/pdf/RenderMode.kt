/*
 * Lists the two render modes, PREVIEW and FULL, callers choose between.
 */
package pdf

enum class RenderMode {
    PREVIEW,
    FULL
}
