package dev.win95.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.win95.launcher.AppEntry
import dev.win95.launcher.LauncherViewModel

/** The My Computer window: (C:), 3½ Floppy (A:) and Control Panel, then every app. In choosing
 *  mode a tapped app is put on the desktop instead of started. */
@Composable
fun MyComputerContent(vm: LauncherViewModel, close: () -> Unit) {
    val choosing = remember { mutableStateOf(false) }
    val apps = vm.apps
    val drive = remember(vm) { MyComputerDriveItem(vm) }
    val floppy = remember(vm) { MyComputerFloppyItem(vm) }
    val controlPanel = remember(vm) { MyComputerControlPanelItem(vm) }
    val appItem = remember(apps, vm) { MyComputerItemContent(apps, vm, choosing) }
    LazyVerticalGrid(
        GridCells.Adaptive(88.dp),
        Modifier.fillMaxWidth().height(340.dp).bevel(raised = false, fill = W95.white),
    ) {
        item { drive(this) }
        item { floppy(this) }
        item { controlPanel(this) }
        // Keyed by id, so an app's cell keeps its state when the list changes.
        items(
            apps.size,
            key = MyComputerKeyAt({ it.id }, apps),
            contentType = MyComputerContentTypeAt(MyComputerNoContentType, apps),
        ) { i -> appItem(this, i) }
    }
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).bevel(false, true).padding(4.dp, 2.dp)) {
            W95Text(
                if (choosing.value) "Tap a program to put it on the desktop."
                else "${apps.size + 3} object(s)",
                fontSize = 13.sp, maxLines = 2,
            )
        }
        Spacer(Modifier.width(6.dp))
        W95Button(onClick = { choosing.value = !choosing.value }, isDefault = choosing.value) {
            W95Text(if (choosing.value) "Done" else "Add to Desktop", maxLines = 1)
        }
    }
}

/** One of the fixed My Computer icons; a tap opens it. */
@Composable
fun ComputerItem(label: String, art: PixelArt, onOpen: () -> Unit) {
    GridCell(label, false, onOpen) { PixelIcon(art, 40.dp) }
}

/** An app in My Computer. While choosing, a tap puts it on the desktop, and an app already there
 *  shows its label highlighted; otherwise a tap starts it. */
@Composable
fun AppItem(vm: LauncherViewModel, entry: AppEntry, choosing: Boolean, onDesktop: Boolean) {
    GridCell(entry.label, choosing && onDesktop, remember(vm, entry, choosing) {
        { if (choosing) vm.addShortcut(entry.id) else vm.launch(entry) }
    }) { VisualIcon(vm.appVisual(entry), 40.dp) }
}

@Composable
private fun GridCell(label: String, highlighted: Boolean, onTap: () -> Unit, icon: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onTap).padding(4.dp, 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon()
        Spacer(Modifier.height(4.dp))
        W95Text(label, fontSize = 12.sp, maxLines = 2, textAlign = TextAlign.Center, highlighted = highlighted)
    }
}
