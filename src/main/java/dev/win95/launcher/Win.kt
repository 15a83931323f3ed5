package dev.win95.launcher

import androidx.compose.ui.geometry.Offset

/** An open window: its id, what it shows, whether it sits minimized, and where it was dragged to. */
data class Win(
    val id: Int,
    val kind: WinKind,
    val minimized: Boolean = false,
    val offset: Offset = Offset.Zero,
)
