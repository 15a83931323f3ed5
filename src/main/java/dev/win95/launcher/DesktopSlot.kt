package dev.win95.launcher

/** Position of one icon on the desktop grid (column, row). */
data class DesktopSlot(val id: String, val col: Int, val row: Int)
