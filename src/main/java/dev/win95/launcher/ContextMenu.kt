package dev.win95.launcher

import androidx.compose.ui.geometry.Offset

/** An open context menu: where it is, and what's in it. */
data class ContextMenu(val at: Offset, val entries: List<MenuEntry>)
