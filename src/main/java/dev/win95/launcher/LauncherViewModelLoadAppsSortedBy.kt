/*
 * Orders app entries by label, ignoring case, so "calendar" sorts before "Chrome".
 */
package dev.win95.launcher

internal fun LauncherViewModel.loadAppsSortedBy(): Comparator<AppEntry> =
    compareBy { it.label.lowercase() }
