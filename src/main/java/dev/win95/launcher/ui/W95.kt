package dev.win95.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** Windows 95 palette (classic chrome colours). */
object W95 {
    val Face = Color(0xFFC0C0C0)        // button / window face ("silver")
    val Light = Color(0xFFDFDFDF)
    val Shadow = Color(0xFF808080)
    val White = Color(0xFFFFFFFF)
    val Black = Color(0xFF000000)
    val Navy = Color(0xFF000080)
    /**
     * Default W95Theme titleEnd, paired with Navy as titleStart; both are opaque ARGB values.
     */
    val NavyBright = Color(0xFF1084D0)

    /** Uses the device sans-serif font. */
    val Font: FontFamily = FontFamily.SansSerif

    // The lower-case names the shell's drawing code uses.
    val face get() = Face
    val light get() = Light
    val shadow get() = Shadow
    val white get() = White
    val black get() = Black
    val font get() = Font
}
