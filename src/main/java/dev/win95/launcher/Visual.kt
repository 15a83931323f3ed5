package dev.win95.launcher

import androidx.compose.ui.graphics.ImageBitmap
import dev.win95.launcher.ui.PixelArt

/** How an icon is drawn: built-in pixel art, or a bitmap (smoothed when scaled, if [Img.smooth]). */
sealed interface Visual {
    data class Art(val art: PixelArt) : Visual
    data class Img(val image: ImageBitmap, val smooth: Boolean = false) : Visual
}
