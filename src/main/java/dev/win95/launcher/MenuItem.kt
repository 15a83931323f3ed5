package dev.win95.launcher

import dev.win95.launcher.ui.PixelArt

/**
 * Only label and action are required; items default to enabled and not bold.
 */
data class MenuItem(
    val label: String,
    val icon: PixelArt? = null,
    val bold: Boolean = false,
    val enabled: Boolean = true,
    val action: () -> Unit,
) : MenuEntry
