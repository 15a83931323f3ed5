package dev.win95.launcher.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.win95.launcher.AppEntry
import dev.win95.launcher.IconStyle
import dev.win95.launcher.LauncherViewModel

/**
 * `itemContent` for the per-app icon style list. Single row: icon + name + a
 * single button that steps through the available icon styles for that app.
 */
internal class IconItem(
    private val items: List<AppEntry>,
    private val vm: LauncherViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // No stored entry for this app reads as null, shown as Default.
        val style = vm.appIconStyles[entry.id]
        // null = Default. Win95 joins the cycle only when
        // this app has a Win95 form to show.
        val choices: List<IconStyle?> =
            listOf(null) + IconStyle.entries.filter { it != IconStyle.Win95 || entry.win95Art != null }
        Row(Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            VisualIcon(vm.appVisual(entry), 30.dp)
            Spacer(Modifier.width(8.dp))
            W95Text(entry.label, Modifier.weight(1f), fontSize = 14.sp)
            // Keyed on style so each click steps from the current style, not a stale one. A style
            // missing from choices gives indexOf -1, so the step lands on index 0, Default. With
            // three choices, index 2 steps to (2 + 1) % 3 = 0.
            W95Button(
                onClick = remember(vm, entry, choices, style) {
                    {
                        // Next style in the cycle, wrapping Default → … → Default.
                        vm.changeAppIconStyle(entry, choices[(choices.indexOf(style) + 1) % choices.size])
                    }
                },
                minWidth = 96.dp,
            ) {
                // Only a non-default style is drawn highlighted.
                W95Text(style?.label ?: "Default", fontSize = 12.sp, highlighted = style != null, maxLines = 1)
            }
        }
    }
}

/** The Icons window's row for [app]: its icon, name and style button. */
@Composable
internal fun LazyItemScope.iconsItem(app: AppEntry, vm: LauncherViewModel) = IconItem(listOf(app), vm)(this, 0)
