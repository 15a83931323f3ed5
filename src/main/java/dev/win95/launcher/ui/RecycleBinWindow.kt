/*
 * Renders the Recycle Bin window's content. Without file access it shows an explanation and a
 * button that requests access, then stops. With access it lists vm.files.binItems in a
 * fixed-height scrolling list, one BinRow per item, with a status bar giving the item count and
 * total size and a button that empties the bin. Each row records its position on layout and, on a
 * tap or long press, opens the menu from binItemMenu at the touch point in root coordinates.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.RecycleBin
import java.io.File

/** The Recycle Bin window: lists the deleted items with their total size and offers
 *  "Empty Recycle Bin". Without file access it asks for it instead. */
@Composable
fun RecycleBinContent(vm: LauncherViewModel) {
    if (!vm.files.fileAccess) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PixelIcon(Art.bin, 40.dp)
            Spacer(Modifier.width(14.dp))
            W95Text("The Recycle Bin holds files you delete. It needs permission to see the phone's files.", Modifier.weight(1f), maxLines = 6)
        }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            W95Button(onClick = { vm.files.requestFileAccess() }, isDefault = true) { W95Text("Grant Access") }
        }
        // Returning here keeps the list and status bar out of the composition until fileAccess is
        // true.
        return
    }
    val items = vm.files.binItems

    LazyColumn(
        Modifier.fillMaxWidth().height(340.dp)
            .bevel(false, fill = W95.white),
    ) {
        // items() adds no rows for an empty list, so in that case the message is the list's only
        // entry.
        if (items.isEmpty()) {
            item {
                W95Text("The Recycle Bin is empty.", Modifier.padding(16.dp, 20.dp),
                    W95.shadow, 13.sp)
            }
        }
        // Keying by id lets each row keep its remembered origin when other items are removed or
        // the order changes.
        items(items, key = { it.id }) { item ->
            BinRow(vm, item)
        }
    }
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.weight(1f).bevel(false, true).padding(4.dp, 2.dp),
        ) {
            // Sizes are summed over every item. For example, items of 1000 and 500 give
            // sizeText(1500), and an empty bin reads "0 object(s)" with sizeText(0).
            W95Text("${items.size} object(s)  ${sizeText(items.sumOf { it.size })}", maxLines = 1, fontSize = 13.sp)
        }
        Spacer(Modifier.width(6.dp))
        W95Button(onClick = { vm.files.emptyRecycleBin() }, enabled = items.isNotEmpty()) {
            W95Text("Empty Recycle Bin", maxLines = 1)
        }
    }
}

@Composable
private fun BinRow(vm: LauncherViewModel, item: RecycleBin.Item) {
    // Row position in the root, captured on layout so tap offsets can be turned into
    // root coordinates for the context menu.
    val origin = remember { arrayOf(Offset.Zero) }
    Row(
        Modifier
            .fillMaxWidth().height(44.dp)
            .onGloballyPositioned { origin[0] = it.positionInRoot() }
            .pointerInput(item.id) {
                // Tap and long press both add the local offset to the row origin. For example, a
                // row at (0, 120) tapped at (30, 10) opens the menu at (30, 130).
                detectTapGestures(
                    onTap = { offset -> vm.showContext(origin[0] + offset, vm.files.binItemMenu(item)) },
                    onLongPress = { offset -> vm.showContext(origin[0] + offset, vm.files.binItemMenu(item)) },
                )
            }
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        // Folders get the folder icon. Any other item gets an icon from fileArt, using a File
        // built from the name alone.
        PixelIcon(
            if (item.isDir) Art.folder else fileArt(File(item.name)),
            26.dp,
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            W95Text(item.name, maxLines = 1, fontSize = 14.sp)
            // The second line shows the folder the item was deleted from: item.from is resolved
            // under storageRoot, and its parent is formatted by dosPath.
            W95Text(vm.files.dosPath(File(vm.files.storageRoot, item.from).parentFile), color = W95.shadow, maxLines = 1, fontSize = 11.sp)
        }
        Spacer(Modifier.width(6.dp))
        W95Text(sizeText(item.size), color = W95.shadow, maxLines = 1, fontSize = 12.sp)
    }
}
