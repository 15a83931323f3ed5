package dev.win95.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** Windows 95 palette (classic chrome colours). */
object W95 {
    val face = Color(0xFFC0C0C0)        // button / window face ("silver")
    val light = Color(0xFFDFDFDF)
    val shadow = Color(0xFF808080)
    val white = Color(0xFFFFFFFF)
    val black = Color(0xFF000000)
    val navy = Color(0xFF000080)
    /**
     * Default W95Theme titleEnd, paired with navy as titleStart; both are opaque ARGB values.
     */
    val navyBright = Color(0xFF1084D0)

    /** Uses the device sans-serif font. */
    val font: FontFamily = FontFamily.SansSerif
}
