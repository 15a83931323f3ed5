package dev.win95.launcher.ui

import dev.win95.launcher.LauncherViewModel

/**
 * Fits the desktop to the grid the screen shows; cols and rows are passed through unchecked.
 */
internal fun fitDesktopToGrid(vm: LauncherViewModel, cols: Int, rows: Int) {
    vm.fitToGrid(cols, rows, fromScreen = true)
}
