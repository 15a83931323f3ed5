package dev.win95.launcher.ui

import dev.win95.launcher.LauncherViewModel

/**
 * Always animates the change; cols and rows are passed through unchecked.
 */
internal fun fitDesktopToGrid(vm: LauncherViewModel, cols: Int, rows: Int) {
    vm.fitToGrid(cols, rows, animate = true)
}
