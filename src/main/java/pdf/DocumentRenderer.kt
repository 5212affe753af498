/*
 * Holds one open PDF and serves its page tiles, text and links, exposing page count, loading flag,
 * failure and metadata as Compose state. loadDocument swaps the document under loadMutex and
 * empties both caches. Tile, text and link reads also take loadMutex, so a load or close can't
 * close the document during them. Full-mode tiles pass through a byte-limited cache guarded by
 * pageMutex. close tears everything down on a background scope and then cancels that scope.
 */
package pdf

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import render.RenderedTile

class DocumentRenderer(
    cacheBytes: Long = 64L * 1024L * 1024L,
    thumbnailCacheBytes: Long = 12L * 1024L * 1024L,
) {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope; close is the only shown
     * user.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val loadMutex = Mutex()
    private val pageMutex = Mutex()
    private val thumbnailMutex = Mutex()
    /**
     * Each cache gets its own byte budget: 64 MiB for pages and 12 MiB for thumbnails by default.
     */
    private val pageCache = PageCache(maxBytes = cacheBytes)
    private val thumbnailCache = PageCache(maxBytes = thumbnailCacheBytes)
    private var document: PdfDocument? = null

    var pageCount: Int by mutableStateOf(0)
        private set
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var loadState: PdfFailure? by mutableStateOf(null)
        private set
    var viewState: PdfMetadata by mutableStateOf(PdfMetadata())
        private set
    private var zoom by mutableStateOf(1f)

    suspend fun loadDocument(
        bytes: ByteArray,
        password: String,
    ) {
        loadMutex.withLock {
            isLoading = true
            loadState = null
            try {
                // The old document is closed and both caches are emptied before the new open, so a
                // failed open leaves no document and no stale tiles.
                document?.close()
                document = null
                pageMutex.withLock { pageCache.clear() }
                thumbnailMutex.withLock { thumbnailCache.clear() }
                val opened = openDocument(bytes, password)
                document = opened
                pageCount = opened.pageCount
                viewState = opened.metadata
            } catch (error: Throwable) {
                // Any throwable counts as a load failure, with a fixed message when it has none.
                // Setting pageCount to 0 makes every later index check fail.
                loadState = PdfFailure.NativeFailure(error.message ?: "Unable to open PDF", error)
                pageCount = 0
                viewState = PdfMetadata()
            } finally {
                isLoading = false
            }
        }
    }

    suspend fun getPageImage(pageIndex: Int): PageImage? = document?.getPageSize(pageIndex)

    suspend fun renderTile(
        pageIndex: Int,
        targetWidth: Int,
        targetHeight: Int,
        renderMode: RenderMode,
    ): RenderedTile? {
        val source = document ?: return null
        // For example, with pageCount 0 the range 0 until 0 is empty, so every index returns null.
        if (targetWidth <= 0 || targetHeight <= 0 || pageIndex !in 0 until pageCount) return null
        if (renderMode == RenderMode.FULL) {
            // The cache key is the page index and width only, so a hit ignores targetHeight.
            val cached = pageMutex.withLock {
                pageCache.getPage(
                    pageIndex = pageIndex,
                    width = targetWidth,
                )
            }
            if (cached != null) return cached
        }

        // Rendering happens outside pageMutex so a slow page doesn't block cache lookups for other
        // pages.
        // It holds loadMutex, so a load neither closes the document under it nor clears the cache
        // before its tile is stored; after a load that came first, nothing is rendered.
        loadMutex.withLock {
            // Identity check: if a load replaced the document after source was read, this tile
            // belongs to a closed document and nothing is rendered.
            if (document !== source) return null
            val rendered = source.renderPage(
                pageIndex = pageIndex,
                width = targetWidth,
                height = targetHeight,
                mode = renderMode,
            )
            // Only FULL renders are stored, matching the lookup above.
            if (renderMode == RenderMode.FULL) {
                pageMutex.withLock {
                    pageCache.putPage(
                        pageIndex = pageIndex,
                        width = targetWidth,
                        tile = rendered,
                    )
                }
            }
            return rendered
        }
    }

    // Text and links are read under loadMutex too, so a load can't close the document meanwhile.
    suspend fun getPageText(pageIndex: Int): PageText? {
        loadMutex.withLock {
            val source = document ?: return null
            return if (pageIndex in 0 until pageCount) source.getPageText(pageIndex) else null
        }
    }

    /**
     * Same locking and range rule as getPageText, returning links.
     */
    suspend fun getPageMetrics(pageIndex: Int): PageLinks? {
        loadMutex.withLock {
            val source = document ?: return null
            return if (pageIndex in 0 until pageCount) source.getPageLinks(pageIndex) else null
        }
    }

    /**
     * Returns at once; teardown waits for loadMutex, then the scope is cancelled once that job
     * completes.
     */
    fun close() {
        scope.launch {
            loadMutex.withLock {
                document?.close()
                document = null
                pageMutex.withLock { pageCache.clear() }
                thumbnailMutex.withLock { thumbnailCache.clear() }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    companion object
}
