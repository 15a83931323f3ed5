package dev.win95.launcher

/** A context-menu row: a real action, or a separator. */
sealed interface MenuEntry
