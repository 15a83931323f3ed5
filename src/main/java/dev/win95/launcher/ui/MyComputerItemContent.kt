/*
 * Draws one lazy-grid cell by taking the app at the given index, checking the desktop for the same
 * id, and passing that flag and the choosing mode to AppItem.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.win95.launcher.AppEntry
import dev.win95.launcher.LauncherViewModel

class MyComputerItemContent(
    private val items: List<AppEntry>,
    private val vm: LauncherViewModel,
    private val choosing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        // Whether this app already has a slot on the desktop
        val onDesktop = vm.desktop.any { it.id == entry.id }
        // Reading choosing.value during composition makes each cell recompose when choosing mode
        // changes.
        AppItem(vm, entry, choosing.value, onDesktop)
    }
}
