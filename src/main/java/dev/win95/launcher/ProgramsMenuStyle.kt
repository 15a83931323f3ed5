package dev.win95.launcher

/** How the Start menu's Programs column is laid out. */
enum class ProgramsMenuStyle(val label: String) { Wide("Wide"), Narrow("Narrow") }
