package pdf

import render.RenderedTile

/**
 * LRU page cache whose budget is counted in bytes, with oldest entries first in map order.
 */
class PageCache(private val maxBytes: Long) {
    private data class Key(val pageIndex: Int, val widthBucket: Int)

    private val pages = LinkedHashMap<Key, RenderedTile>()
    private var totalBytes: Long = 0

    fun getPage(pageIndex: Int, width: Int): RenderedTile? {
        val key = Key(pageIndex, alignWidth(width))
        // Re-inserting moves the entry to the most recently used end.
        val tile = pages.remove(key) ?: return null
        pages[key] = tile
        return tile
    }

    fun putPage(pageIndex: Int, width: Int, tile: RenderedTile) {
        val key = Key(pageIndex, alignWidth(width))
        val old = pages.put(key, tile)
        if (old != null) {
            totalBytes -= sizeOf(old)
        }
        totalBytes += sizeOf(tile)
        // A single tile larger than the budget is still kept; only the others are evicted.
        evictExcept(key)
    }

    fun clear() {
        pages.clear()
        totalBytes = 0
    }

    // Drops the oldest entries until the cache fits its budget, never the given key.
    private fun evictExcept(keep: Key) {
        val iterator = pages.entries.iterator()
        // Stops early when only the kept key remains, so the total may stay above maxBytes.
        while (totalBytes > maxBytes && iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key == keep) {
                continue
            }
            totalBytes -= sizeOf(entry.value)
            iterator.remove()
        }
    }

    // Four bytes per pixel.
    private fun sizeOf(tile: RenderedTile): Long {
        return tile.width.toLong() * tile.height.toLong() * 4L
    }

    companion object {
        // Rounds the width up to a multiple of 32.
        private fun alignWidth(width: Int): Int {
            // For example, 100 becomes 128 and 64 stays 64, so near widths share one entry.
            return (width + 32 - 1) / 32 * 32
        }
    }
}
