/*
 * Draws each open window of the view model as a framed, draggable, scrollable dialog and fills it
 * with content chosen by the window's kind. WindowsLayer walks vm.windows in order and keys each
 * entry by id. It wires close, minimize, title drag and a raise-on-press gesture to view-model
 * calls, and WindowContent then dispatches on WinKind to one of the dialog composables below.
 * Window placement and focus live in the view model, while each dialog keeps its own typed text,
 * choice or error in remembered state that lasts only while the window is composed.
 * shellTileContent draws a pixel-art tile by running a composable lambda with a composer it is
 * handed.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp

import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.MsgIcon
import dev.win95.launcher.WinKind

import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

// Dialog button labels, shared with Explorer.kt.
private val OK = ButtonContents.okLabel
private val CANCEL = ButtonContents.cancelLabel
private val YES = ButtonContents.yesLabel
private val NO = ButtonContents.noLabel

/** Every open, not minimized window in stacking order (the last on top), below the status bar. */
@Composable
fun WindowsLayer(vm: LauncherViewModel, statusPadding: Dp) {
    // The padding sits on BoxWithConstraints itself, so maxWidth and maxHeight below already
    // exclude the status bar.
    BoxWithConstraints(Modifier.fillMaxSize().padding(top = statusPadding)) {
        // Caps width at 440 dp and leaves 8 dp on each side on narrow screens; a 411 dp wide
        // screen gives 395 dp.
        val width = minOf(maxWidth - 16.dp, 440.dp)
        // Works with the 8 dp top padding and heightIn below, so a tall dialog stops above the
        // bottom edge and scrolls instead.
        val height = maxHeight - 16.dp
        // List order is drawing order: later windows are composed later and so appear above
        // earlier ones.
        for (w in vm.windows) {
            // A minimized window leaves composition, so any text typed into its dialog is
            // forgotten and starts over when it is shown again.
            if (w.minimized) continue
            // Keying by id keeps each window's remembered state with its window when the list is
            // reordered, for example when one is raised to the end.
            key(w.id) {
                // The title-bar close and the dialog's own buttons share this lambda, so both go
                // through vm.closeWindow.
                val close = { vm.closeWindow(w.id) }
                // The drag handler looks up the index again on each drag because w was captured at
                // composition and may be stale. A negative index (window already gone) drops the
                // drag, and the copy written back into the list carries the moved offset.
                W95Window(
                    title = w.kind.title,
                    icon = art(w.kind),
                    active = vm.focusedId == w.id,
                    onClose = close,
                    onMinimize = { vm.minimizeWindow(w.id) },
                    onTitleDrag = { delta ->
                        val i = vm.windows.indexOfFirst { it.id == w.id }
                        if (i >= 0) vm.windows[i] = vm.windows[i].let { it.copy(offset = it.offset + delta) }
                    },
                    modifier = Modifier.align(Alignment.TopCenter)
                        .offset { w.offset.round() }
                        .padding(top = 8.dp)
                        .width(width)
                        .heightIn(max = height)
                        // The press raises the window; it is not consumed, so it still reaches the content.
                        .pointerInput(w.id) { awaitEachGesture { bringToFrontOnPress(vm, w) } },
                ) {
                    // Scrolls the dialog inside the height cap; LazyColumn content inside it needs
                    // a fixed height (see FindContent).
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        WindowContent(vm, w.kind, close)
                    }
                }
            }
        }
    }
}

@Composable
private fun WindowContent(vm: LauncherViewModel, kind: WinKind, close: () -> Unit) {
    // Adding a WinKind needs a branch here and in art. RecycleBin and Find get no close lambda,
    // and DateTime gets no view model.
    when (kind) {
        WinKind.Run -> RunContent(vm, close)
        WinKind.Explorer -> ExplorerContent(vm, close)
        WinKind.MyComputer -> MyComputerContent(vm, close)
        WinKind.RecycleBin -> RecycleBinContent(vm)
        WinKind.Find -> FindContent(vm)
        WinKind.Network -> NetworkContent(vm, close)
        WinKind.SetHome -> SetHomeContent(vm, close)
        WinKind.Update -> UpdateContent(vm, close)
        WinKind.Display -> DisplayContent(vm, close)
        WinKind.DateTime -> DateTimeContent(close)
        WinKind.LockScreen -> LockScreenContent(vm, close)
        WinKind.Icons -> IconsContent(vm, close)
        WinKind.ShutDown -> ShutDownContent(vm, close)
        is WinKind.Delete -> DeleteContent(vm, kind.path, close)
        is WinKind.Rename -> RenameContent(vm, kind.path, close)
        is WinKind.Message -> MessageContent(kind, close)
    }
}

/** The title-bar and taskbar icon of a window. */
fun art(kind: WinKind): PixelArt = when (kind) {
    // Several kinds share an icon (MyComputer, Update and Display all use Art.computer), and a
    // Message picks its icon by its MsgIcon.
    WinKind.Run -> Art.run
    WinKind.Explorer -> Art.folder
    WinKind.MyComputer -> Art.computer
    WinKind.RecycleBin -> Art.bin
    WinKind.Find -> Art.find
    WinKind.Network -> Art.network
    WinKind.SetHome -> Art.flag
    WinKind.Update -> Art.computer
    WinKind.Display -> Art.computer
    WinKind.DateTime -> Art.appClock
    WinKind.LockScreen -> Art.logonKey
    WinKind.Icons -> Art.programs
    WinKind.ShutDown -> Art.shutdown
    is WinKind.Delete -> Art.bin
    is WinKind.Rename -> Art.doc
    is WinKind.Message -> when (kind.icon) {
        MsgIcon.Info -> Art.info
        MsgIcon.Warning -> Art.warning
        MsgIcon.Error -> Art.error
        MsgIcon.Question -> Art.help
    }
}

/** A right-aligned row of dialog buttons. */
@Composable
private fun Buttons(content: @Composable () -> Unit) {
    // Each button row starts 10 dp below what precedes it.
    Spacer(Modifier.height(10.dp))
    // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp gaps.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** Icon beside wrapped text, the top of most dialogs. */
@Composable
private fun IconText(icon: PixelArt, text: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        PixelIcon(icon, 32.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the icon, and the unlimited line count
        // lets it wrap fully.
        W95Text(text, Modifier.weight(1f), maxLines = Int.MAX_VALUE)
    }
}

@Composable
private fun RunContent(vm: LauncherViewModel, close: () -> Unit) {
    var text by remember { mutableStateOf("") }
    // The window stays open when the command fails: its error shows in a message box.
    val run = { if (vm.runCommand(text)) close() }
    IconText(Art.run, "Type the name of a program, folder, or document, and Windows will open it for you.")
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        W95Text("Open:")
        Spacer(Modifier.width(8.dp))
        // Pressing done on the keyboard does the same as OK.
        W95TextField(text, { text = it }, Modifier.weight(1f), onDone = run)
    }
    Buttons {
        W95Button(run, isDefault = true, content = OK)
        W95Button(close, content = CANCEL)
    }
}

@Composable
private fun FindContent(vm: LauncherViewModel) {
    var query by remember { mutableStateOf("") }
    val q = query.trim()
    // A blank query lists nothing rather than every app; otherwise the match is a case-insensitive
    // substring, so "  note " matches "Notepad".
    val matches = if (q.isEmpty()) emptyList() else vm.apps.filter { it.label.contains(q, ignoreCase = true) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        W95Text("Named:")
        Spacer(Modifier.width(8.dp))
        W95TextField(query, { query = it }, Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    // A fixed 240 dp height is needed because this LazyColumn sits inside the window's
    // verticalScroll Column, which gives it unbounded height.
    LazyColumn(Modifier.fillMaxWidth().height(240.dp).bevel(raised = false, fill = W95.white)) {
        // Rows are keyed through each app's id, so they keep identity as the match list changes.
        items(
            matches.size,
            FindContentKeyAt({ it.id }, matches),
            FindContentContentTypeAt(FindContentNoContentType, matches),
        ) { i -> FindContentItem(matches, vm)(this, i) }
    }
    Spacer(Modifier.height(4.dp))
    // Shows "0 file(s) found" for an empty query.
    W95Text("${matches.size} file(s) found", fontSize = 12.sp)
}

@Composable
private fun ShutDownContent(vm: LauncherViewModel, close: () -> Unit) {
    // The value 0, 1 or 2 indexes the three radio buttons below.
    var choice by remember { mutableIntStateOf(0) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        PixelIcon(Art.shutdown, 32.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            W95Text("Are you sure you want to:")
            W95Radio(choice == 0, "Shut down the computer?", onSelect = { choice = 0 })
            W95Radio(choice == 1, "Restart the computer?", onSelect = { choice = 1 })
            W95Radio(choice == 2, "Restart the computer in MS-DOS mode?", onSelect = { choice = 2 })
        }
    }
    Buttons {
        W95Button({
            // Any choice other than 0 or 1 means MS-DOS mode; Yes does not call close here.
            when (choice) {
                0 -> vm.shutDown()
                1 -> vm.restart()
                else -> vm.dosMode()
            }
        }, isDefault = true, content = YES)
        W95Button(close, content = NO)
    }
}

@Composable
private fun SetHomeContent(vm: LauncherViewModel, close: () -> Unit) {
    IconText(
        Art.flag,
        "Win95 Launcher is not your home screen yet.\n\nMake it the default Home app, so the Home button brings you back to this desktop.",
    )
    Buttons {
        // This button does not close the window itself.
        W95Button({ vm.makeDefaultHome() }, isDefault = true) { W95Text("Set as Home") }
        W95Button(close, content = CANCEL)
    }
}

@Composable
private fun DateTimeContent(close: () -> Unit) {
    var now by remember { mutableStateOf(Date()) }
    // LaunchedEffect(Unit) starts the ticker once and cancels it when the window leaves
    // composition, which ends the loop.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = Date() } }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        PixelIcon(Art.appClock, 32.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            W95Text(DateFormat.getDateInstance(DateFormat.FULL).format(now), bold = true, maxLines = 2)
            Spacer(Modifier.height(6.dp))
            W95Text(formatTime(LocalContext.current), fontSize = 20.sp)
        }
    }
    Buttons { W95Button(close, isDefault = true, content = OK) }
}

@Composable
private fun MessageContent(kind: WinKind.Message, close: () -> Unit) {
    IconText(art(kind), kind.text)
    Buttons { W95Button(close, isDefault = true, content = OK) }
}

/** Confirm File Delete: Yes sends the file to the Recycle Bin. */
@Composable
fun DeleteContent(vm: LauncherViewModel, path: String, close: () -> Unit) {
    val file = remember(path) { File(path) }
    IconText(Art.bin, "Are you sure you want to send '${file.name}' to the Recycle Bin?")
    Buttons {
        W95Button({
            // Closes first, so a recycle error, returned as text, opens its message box after this
            // dialog has gone.
            close()
            vm.files.recycleFile(file)?.let { vm.message("Error Deleting File", it, MsgIcon.Error) }
        }, isDefault = true, content = YES)
        W95Button(close, content = NO)
    }
}

/** Rename: the new name, with the error of a refused rename shown in the window. */
@Composable
fun RenameContent(vm: LauncherViewModel, path: String, close: () -> Unit) {
    // remember(path) builds a new File only when the path changes, and name starts as the current
    // file name.
    val file = remember(path) { File(path) }
    var name by remember { mutableStateOf(file.name) }
    var error by remember { mutableStateOf<String?>(null) }
    // A refused rename stores its error and keeps the window open; success clears it and closes.
    val ok = {
        error = vm.files.renameFile(file, name)
        if (error == null) close()
    }
    // Shows the original name, not the text being typed.
    W95Text("Rename '${file.name}' to:", maxLines = 2)
    Spacer(Modifier.height(6.dp))
    W95TextField(name, { name = it }, Modifier.fillMaxWidth(), onDone = ok)
    error?.let {
        Spacer(Modifier.height(8.dp))
        IconText(Art.error, it)
    }
    Buttons {
        W95Button(ok, isDefault = true, content = OK)
        W95Button(close, content = CANCEL)
    }
}

/**
 * A shell tile: [art] over [text] on [color], [width] x [height] dp, sunken while [pressed] or
 * [selected]. Runs as the (Composer, Int) form of a composable lambda with the caller's composer.
 */
fun shellTileContent(
    text: String,
    modifier: Modifier,
    art: PixelArt,
    width: Float,
    height: Float,
    color: Long,
    enabled: Boolean,
    selected: Boolean,
    pressed: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
    scale: Int,
    padding: Int,
    spacing: Int,
    composer: Composer,
    changed: Int,
) {
    // The lambda captures every argument, so it can be run directly with the caller's composer and
    // change flags.
    val content: @Composable () -> Unit = {
        Box(
            modifier.size(width.dp, height.dp)
                .clickable(enabled = enabled, onClick = onClick)
                .bevel(raised = !pressed && !selected, fill = Color(color))
                .then(if (focused) Modifier.focusDots() else Modifier)
                .padding(padding.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon scales from 16 dp; scale 2 gives 32 dp.
                PixelIcon(art, (16 * scale).dp)
                // Disabled tiles draw their text in the shadow colour.
                W95Text(text, color = if (enabled) W95.black else W95.shadow, highlighted = selected)
            }
        }
    }
    // Calls the composable lambda as a plain two-argument function, handing on the composer and
    // changed flags.
    @Suppress("UNCHECKED_CAST")
    (content as Any as (Composer, Int) -> Unit)(composer, changed)
}
