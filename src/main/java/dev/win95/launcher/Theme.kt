package dev.win95.launcher

/**
 * Launcher colors.
 */
data class Theme(
    val wallpaper: Int = 0xFF008080.toInt(),   // classic teal
    val titleStart: Int = 0xFF000080.toInt(),  // active caption, navy
    val titleEnd: Int = 0xFF1084D0.toInt(),    // caption gradient, blue
    val label: Int = 0xFFFFFFFF.toInt(),
    // The folder-view selection color, navy by default.
    val highlight: Int = 0xFF000080.toInt(),
)
