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

    // The lower-case names the shell's drawing code uses (own JVM names beside the getters above).
    @get:JvmName("face") val face get() = Face
    @get:JvmName("light") val light get() = Light
    @get:JvmName("shadow") val shadow get() = Shadow
    @get:JvmName("white") val white get() = White
    @get:JvmName("black") val black get() = Black
    @get:JvmName("font") val font get() = Font
}
