package dev.win95.launcher.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * A [PixelArt] decoded from a drawable resource instead of a rows-of-chars
 * grid.
 *
 * [inScaled] stays false so [BitmapFactory] decodes the resource at its native
 * size without density scaling.
 */
class ResArt(private val res: Int) : PixelArt(emptyList()) {
    /**
     * Decoded once, on first access rather than at construction.
     */
    override val image: ImageBitmap by lazy {
        val options = BitmapFactory.Options().apply { inScaled = false }
        // Decodes from the shared IconRes resources.
        BitmapFactory.decodeResource(IconRes.resources, res, options).asImageBitmap()
    }
}
