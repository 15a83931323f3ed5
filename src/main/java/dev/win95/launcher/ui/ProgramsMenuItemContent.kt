/*
 * Adapts a list of apps into lazy-list item content, rendering one program row for each index.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.win95.launcher.AppEntry
import dev.win95.launcher.LauncherViewModel

private class ProgramsMenuItemContent(
    private val items: List<AppEntry>,
    private val vm: LauncherViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The row gets the view model, so its actions come from there rather than from this class.
        ProgramRow(vm, items[i])
    }
}
