/*
 * Supplies each programs-bar lazy-list slot with an icon cell for the app at that index. A long
 * press opens the app's context menu at the touch point, and a tap runs the picked callback and
 * then launches the app.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.win95.launcher.AppEntry
import dev.win95.launcher.LauncherViewModel

private class ProgramsBarItemContent(
    private val items: List<AppEntry>,
    private val cell: Dp,
    private val vm: LauncherViewModel,
    private val onPicked: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val e = items[i]
        // Root position of the cell, kept so long-press offsets can be made absolute
        val pos = remember { arrayOf(Offset.Zero) }
        IconCell(
            label = e.label, cellSize = cell,
            icon = { VisualIcon(vm.appVisual(e), 36.dp) },
            modifier = Modifier.onGloballyPositioned { pos[0] = it.positionInRoot() },
            onLongPress = { o -> vm.showContext(pos[0] + o, vm.programMenu(e)) },
            onClick = { onPicked(); vm.launch(e) },
        )
    }
}
