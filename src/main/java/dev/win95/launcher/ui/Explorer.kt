package dev.win95.launcher.ui

import android.webkit.MimeTypeMap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.win95.launcher.ContextMenu
import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.asBytes
import dev.win95.launcher.asGb
import java.io.File

/** The Explorer (My Documents) window: the current folder as a DOS path with an Up button, and its
 *  entries. Without file access it asks for it instead. */
@Composable
fun ExplorerContent(vm: LauncherViewModel, close: () -> Unit) {
    if (!vm.files.fileAccess) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.Top) {
            PixelIcon(Art.folder, 40.dp)
            Spacer(Modifier.width(14.dp))
            W95Text("My Documents shows the phone's files. It needs permission to see them.", Modifier.weight(1f), maxLines = 6)
        }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            W95Button(onClick = { vm.files.requestFileAccess() }, isDefault = true, content = ButtonContents.allowLabel)
        }
        return
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        W95Button(
            onClick = { vm.files.explorerUp() },
            modifier = Modifier.semantics { contentDescription = "Up One Level" },
            minWidth = 44.dp,
            content = ButtonContents.upFolderIcon,
        )
        Spacer(Modifier.width(6.dp))
        Box(Modifier.weight(1f).bevel(raised = false, fill = W95.white).padding(4.dp, 3.dp)) {
            W95Text(vm.files.dosPath(vm.files.explorerDir), fontSize = 13.sp)
        }
    }
    Spacer(Modifier.height(6.dp))
    val entries = vm.files.explorerEntries
    // Keyed by path, so a row's remembered state stays with its file when the folder changes.
    val keyOf = ExplorerContentItemKey({ it.absolutePath }, entries)
    LazyColumn(Modifier.fillMaxWidth().height(340.dp).bevel(raised = false, fill = W95.white)) {
        items(
            entries.size,
            key = keyOf,
            contentType = ExplorerContentItemType(ExplorerContentNoContentType, entries),
        ) { i -> ExplorerContentItem(entries, vm, i) }
    }
}

/** One entry of the Explorer list; a tap runs [explorerFileAction]. */
@Composable
fun FileRow(vm: LauncherViewModel, file: File) {
    // The row's top-left in the root and its height in px, kept on each layout, place the file's
    // menu just under the row.
    val origin = remember { mutableStateOf(Offset.Zero) }
    val height = remember { mutableStateOf(0) }
    // The menu this row opened: the name is highlighted while that menu is up.
    val menu = remember { mutableStateOf<ContextMenu?>(null) }
    val action = remember(vm, file) {
        FileRowAction(vm, file, { menu.value = vm.contextMenu }, origin, height)
    }
    Row(
        Modifier
            .fillMaxWidth().height(40.dp)
            .onGloballyPositioned { origin.value = it.positionInRoot(); height.value = it.size.height }
            .clickable { action() }
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PixelIcon(fileArt(file), 24.dp)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            W95Text(file.name, fontSize = 14.sp, highlighted = menu.value != null && menu.value === vm.contextMenu)
        }
        if (!file.isDirectory) {
            Spacer(Modifier.width(6.dp))
            W95Text(sizeText(file.length()), color = W95.shadow, fontSize = 12.sp)
        }
    }
}

/**
 * A tapped Explorer row: the file or folder gets its menu just under the row.
 * [origin] holds the row's top-left in the root and [height] its height in px;
 * [onDone] runs after it.
 */
fun explorerFileAction(
    vm: LauncherViewModel,
    file: File,
    onDone: () -> Unit,
    origin: MutableState<Offset>,
    height: MutableState<Int>,
) {
    vm.showContext(origin.value + Offset(0f, height.value.toFloat()), vm.files.fileMenu(file))
    onDone()
}

/** A size as Explorer shows it: bytes below 1 KB, then KB (rounded up), MB, and GB. */
fun sizeText(size: Long): String = when {
    size < 1024 -> asBytes(size)
    size < 1024 * 1024 -> "${(size + 1023) / 1024}KB"
    size < 1024L * 1024 * 1024 -> "%.1fMB".format(size / (1024.0 * 1024.0))
    else -> asGb(size)
}

/** The icon for [f]: a folder, or a file by its extension's type. */
fun fileArt(f: File): PixelArt {
    if (f.isDirectory) return Art.folder
    val ext = f.extension.lowercase()
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext).orEmpty()
    return when {
        mime.startsWith("image/") -> Art.fileImage
        mime.startsWith("video/") -> Art.fileVideo
        mime.startsWith("audio/") -> Art.fileAudio
        ext == "apk" -> Art.fileApk
        ext in listOf("zip", "rar", "7z", "gz", "tar") -> Art.fileZip
        mime.startsWith("text/") || ext in listOf("txt", "log", "md", "csv", "json", "xml") -> Art.fileText
        else -> Art.fileBlank
    }
}
