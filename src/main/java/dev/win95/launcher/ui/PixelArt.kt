package dev.win95.launcher.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/** Pixel-art palette: one char per color. */
private val PALETTE = mapOf(
    'k' to 0xFF000000.toInt(), // black
    'w' to 0xFFFFFFFF.toInt(), // white
    'g' to 0xFFC0C0C0.toInt(), // light gray
    'd' to 0xFF808080.toInt(), // dark gray
    'n' to 0xFF000080.toInt(), // dark blue
    'u' to 0xFF0000FF.toInt(), // blue
    'c' to 0xFF00FFFF.toInt(), // cyan
    't' to 0xFF008080.toInt(), // teal
    'y' to 0xFFFFFF00.toInt(), // yellow
    'o' to 0xFF808000.toInt(), // dark yellow / olive
    'r' to 0xFFFF0000.toInt(), // red
    'm' to 0xFF800000.toInt(), // dark red
    'e' to 0xFF00FF00.toInt(), // bright green
    'f' to 0xFF008000.toInt(), // green
    'p' to 0xFF800080.toInt(), // purple
)

/**
 * Draws [image] into [size], nearest-neighbor unless [smooth] is set. If [tint]
 * is set, the image's opaque pixels are recolored to it through a SrcAtop tint
 * color filter.
 */
@Composable
fun PixelImage(
    image: ImageBitmap,
    size: Dp,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    smooth: Boolean = false,
) {
    // Canvas is sized in dp, and the drawing below works in this canvas's pixel size, so the image
    // always fills the whole box.
    Canvas(modifier.size(size)) {
        // SrcAtop keeps the image's own alpha, so transparent pixels stay transparent and only
        // opaque ones take the tint color.
        val filter = tint?.let { ColorFilter.tint(it, BlendMode.SrcAtop) }
        // The pixel size is rounded to whole pixels; FilterQuality.None keeps hard pixel edges
        // when small art is scaled up.
        drawImage(
            image = image,
            dstSize = IntSize(this.size.width.roundToInt(), this.size.height.roundToInt()),
            colorFilter = filter,
            filterQuality = if (smooth) FilterQuality.Medium else FilterQuality.None,
        )
    }
}

/**
 * Never passes smooth, so icons are always drawn nearest-neighbor.
 */
@Composable
fun PixelIcon(art: PixelArt, size: Dp, modifier: Modifier = Modifier, tint: Color? = null) =
    PixelImage(art.image, size, modifier, tint)

/** 16x16 pixel-art icon. Chars index PALETTE; missing or unmapped chars are transparent. */
open class PixelArt(private val rows: List<String>) {
    /**
     * Built once on first read; rows past 16 and chars past column 16 are ignored, e.g. a 20-char
     * row uses only 16.
     */
    open val image: ImageBitmap by lazy {
        val bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        for (y in 0 until 16) for (x in 0 until 16) {
            val c = rows.getOrNull(y)?.getOrNull(x)
            val argb = if (c == null) 0 else (PALETTE[c] ?: android.graphics.Color.TRANSPARENT)
            bmp.setPixel(x, y, argb)
        }
        bmp.asImageBitmap()
    }
}
