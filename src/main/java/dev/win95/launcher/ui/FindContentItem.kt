/*
 * Renders one row of a lazy search-result list from a shared items list. The row fills the width
 * at 42 dp and shows the app's visual at 28 dp, an 8 dp gap, then the label, which takes the
 * remaining width. Tapping anywhere on the row calls vm.launch with that row's entry.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import dev.win95.launcher.LauncherViewModel

// One search result row: the app's icon and label; tapping it launches the app.
internal class FindContentItem(private val items: List<AppEntry>, private val vm: LauncherViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid index into items, or this throws.
        val app = items[index]
        // The interaction source and the click lambda are remembered so recomposition reuses them.
        // The lambda is keyed on vm and app, so a row that now shows a different entry gets a
        // fresh lambda launching that entry. indication = null draws no press feedback.
        Row(
            Modifier.fillMaxWidth().height(42.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = remember(vm, app) { { vm.launch(app) } }).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VisualIcon(vm.appVisual(app), 28.dp)
            Spacer(Modifier.width(8.dp))
            W95Text(app.label, fontSize = 14.sp, modifier = Modifier.weight(1f))
        }
    }
}
