package render

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import org.jetbrains.skia.Bitmap

/**
 * A rendered page tile is the Compose image itself, so the page view can show it as it is.
 */
typealias RenderedTile = ImageBitmap

/**
 * Turns a Skia bitmap into the Compose image the page view draws.
 */
fun Bitmap.toRenderedTile(): RenderedTile = asComposeImageBitmap()
