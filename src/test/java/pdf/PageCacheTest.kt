/*
 * Checks that PageCache keys tiles by page and width bucket, and that it evicts the least recently
 * used tiles to stay within a byte budget.
 */
package pdf

import androidx.compose.ui.graphics.ImageBitmap
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class PageCacheTest {
    // A 10 x 10 tile counts 400 bytes.
    private fun tile(size: Int = 10) = ImageBitmap(size, size)

    @Test
    fun nearWidthsShareABucketOfThirtyTwo() {
        val cache = PageCache(maxBytes = 1000)
        val tile = tile()
        cache.putPage(0, 100, tile)
        // A tile stored at width 100 serves widths 97 to 128 and misses at 96 and 129. This fits
        // widths being rounded up to a multiple of 32.
        assertSame(tile, cache.getPage(0, 128))
        assertSame(tile, cache.getPage(0, 97))
        assertNull(cache.getPage(0, 96))
        assertNull(cache.getPage(0, 129))
        assertNull(cache.getPage(1, 100))
    }

    @Test
    fun evictsLeastRecentlyUsedButNeverTheNewTile() {
        // 800 bytes hold two 10 x 10 tiles but not three.
        val cache = PageCache(maxBytes = 800)
        val (a, b, c) = List(3) { tile() }
        cache.putPage(0, 32, a)
        cache.putPage(1, 32, b)
        // Reading page 0 makes page 1 the least recently used, so storing c evicts b.
        cache.getPage(0, 32)
        cache.putPage(2, 32, c)
        assertNull(cache.getPage(1, 32))
        assertSame(a, cache.getPage(0, 32))
        assertSame(c, cache.getPage(2, 32))

        // A 20 x 20 tile counts 1600 bytes, more than the whole budget. It is kept anyway, and
        // every other tile is evicted.
        val big = tile(20)
        cache.putPage(3, 32, big)
        assertSame(big, cache.getPage(3, 32))
        assertNull(cache.getPage(0, 32))
        assertNull(cache.getPage(2, 32))
    }
}
