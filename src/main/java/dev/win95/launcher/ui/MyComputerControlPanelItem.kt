/*
 * Renders the Control Panel tile of the My Computer grid; opening it calls vm.openAndroidSettings
 * through a callback remembered per vm.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.win95.launcher.LauncherViewModel

internal class MyComputerControlPanelItem(private val vm: LauncherViewModel) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        ComputerItem("Control Panel", Art.controlPanel, onOpen = remember(vm) { { vm.openAndroidSettings() } })
    }
}
