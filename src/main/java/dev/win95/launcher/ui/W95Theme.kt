package dev.win95.launcher.ui

import androidx.compose.ui.graphics.Color

/** Per-theme colours for the title bar, labels and highlight. */
data class W95Theme(
    val titleStart: Color = W95.navy,
    val titleEnd: Color = W95.navyBright,
    val label: Color = W95.white,
    val highlight: Color = W95.navy,
)
