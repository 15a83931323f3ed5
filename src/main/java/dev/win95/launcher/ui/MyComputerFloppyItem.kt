/*
 * Renders the floppy drive tile of the My Computer grid. Opening it passes a fixed title, a fixed
 * text and MsgIcon.Error to vm.message, through a callback remembered per vm.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.MsgIcon

internal class MyComputerFloppyItem(private val vm: LauncherViewModel) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        ComputerItem("3½ Floppy (A:)", Art.floppy, onOpen = remember(vm) {
            {
                vm.message("Exploring - A:\\", "A:\\ is not accessible.\n\nThe device is not ready.", MsgIcon.Error)
            }
        })
    }
}
