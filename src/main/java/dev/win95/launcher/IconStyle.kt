package dev.win95.launcher

/** Which artwork the launcher draws for icons. */
enum class IconStyle(val label: String) {
    /**
     * label is display text, independent of the constant name.
     */
    Win95("Windows 95"),
    Pixel("Pixelated"),
    Original("Original"),
}
