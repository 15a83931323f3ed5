/*
 * Renders the (C:) drive tile of the My Computer grid. Opening it shows an info message with used,
 * free and total disk space, each formatted by both asBytes and asGb.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.MsgIcon
import dev.win95.launcher.asBytes
import dev.win95.launcher.asGb
import dev.win95.launcher.diskInfo

internal class MyComputerDriveItem(private val vm: LauncherViewModel) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        ComputerItem("(C:)", Art.drive, onOpen = remember(vm) {
            {
                // diskInfo is read inside the callback, so the figures are taken on each open, not
                // when the tile was composed.
                val disk = diskInfo()
                vm.message(
                    "Local Disk (C:)",
                    "Used space:  ${asBytes(disk.used)}  ${asGb(disk.used)}\nFree space:  ${asBytes(disk.free)}  ${asGb(disk.free)}\nCapacity:  ${asBytes(disk.total)}  ${asGb(disk.total)}",
                    MsgIcon.Info,
                )
            }
        })
    }
}
