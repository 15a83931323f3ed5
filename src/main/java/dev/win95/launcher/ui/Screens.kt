/*
 * Compose UI for the launcher. LauncherApp builds a window theme from the view model's colour
 * theme and shows one of four screens based on vm.screen. The desktop screen stacks the desktop,
 * an optional Programs Bar (docked or swipe-revealed), windows, the start menu and the context
 * menu above a bottom taskbar. The swipe modifier and the pop-out share vm.programsBarShown: a
 * swipe sets it, and a tap or swipe clears it. The DOS screen keeps its own line list and input
 * text, and executeDosCommand appends the output to that list, calling vm.wake or vm.launch for
 * EXIT and START.
 */
package dev.win95.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.ProgramsBar
import dev.win95.launcher.ScreenMode

import java.text.DateFormat
import java.util.Date
import java.util.Locale

// DOS prompt text: light grey monospace on black
private val DOS_STYLE = TextStyle(color = Color(0xFFC0C0C0), fontSize = 15.sp, fontFamily = FontFamily.Monospace)

// ---------- Top-level screen ----------

@Composable
fun LauncherApp(vm: LauncherViewModel) {
    // Every system back press goes to vm.onBack, whichever screen is showing.
    BackHandler { vm.onBack() }
    // Build the window theme from the selected colour theme.
    val theme = vm.theme
    // Keyed on theme, so the W95Theme is rebuilt only when the selected colour theme changes;
    // descendants read it through LocalW95Theme.
    val themed = remember(theme) {
        W95Theme(
            Color(theme.titleStart),
            Color(theme.titleEnd),
            Color(theme.label),
            Color(theme.highlight),
        )
    }
    CompositionLocalProvider(LocalW95Theme provides themed) {
        // Only one screen is composed at a time, so changing vm.screen swaps the whole tree under
        // the theme provider.
        when (vm.screen) {
            ScreenMode.Desktop -> DesktopScreen(vm)
            ScreenMode.SafeToTurnOff -> SafeToTurnOffScreen(vm)
            ScreenMode.Booting -> BootScreen()
            ScreenMode.Dos -> DosScreen(vm)
        }
    }
}

// ---------- Desktop: wallpaper + desktop icons + taskbar ----------

@Composable
private fun DesktopScreen(vm: LauncherViewModel) {
    // The status bar's top inset is read here and handed to the bar strip, pop-out, windows and
    // start menu layers.
    val statusPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Column(
        Modifier.fillMaxSize().background(vm.wallpaper).imePadding(),
    ) {
        // weight(1f) gives this Box all the height the taskbar leaves, which keeps the taskbar at
        // the bottom, and imePadding on the Column shrinks both when the keyboard opens.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Desktop with the Programs Bar docked to an edge (when enabled)
            val docked = vm.programsBarDocked
            // Strip, desktop and strip in that order, and at most one strip shows, because
            // programsBar holds one value at a time.
            Row(Modifier.fillMaxSize()) {
                if (docked && vm.programsBar == ProgramsBar.Left) ProgramsBarStrip(vm, statusPadding)
                // The swipe detector sits only on the desktop area, so an opening swipe must start
                // over the desktop, not over a docked strip.
                Desktop(vm, Modifier.weight(1f).fillMaxHeight().then(programsBarSwipe(vm)))
                if (docked && vm.programsBar == ProgramsBar.Right) ProgramsBarStrip(vm, statusPadding)
            }
            // Swipe-revealed pop-out of the bar; a tap on the blank area hides it again.
            ProgramsBarPopout(vm, statusPadding)
            // Later children of the Box draw on top, so the context menu is topmost, then the
            // start menu, windows and the pop-out.
            WindowsLayer(vm, statusPadding)
            if (vm.startOpen) StartMenuLayer(vm, statusPadding)
            ContextMenuLayer(vm)
        }
        Taskbar(vm)
    }
}

/** When the Programs Bar is enabled with swiping, a swipe from its edge reveals the pop-out. */
@Composable
private fun programsBarSwipe(vm: LauncherViewModel): Modifier {
    // With the bar off or swiping disabled, a bare Modifier is returned and no drag detection is
    // installed.
    if (vm.programsBar == ProgramsBar.Off || !vm.programsBarSwipe) return Modifier
    // The opening threshold is 48dp in pixels; at a density of 2.75 that is 132px.
    val slop = with(LocalDensity.current) { 48.dp.toPx() }
    val fromRight = vm.programsBar == ProgramsBar.Right
    // Keying on fromRight restarts the gesture block when the bar changes sides, so the direction
    // test is never stale.
    return Modifier.pointerInput(fromRight) {
        var swipeDx = 0f
        detectHorizontalDragGestures(
            onDragStart = { swipeDx = 0f },
            onHorizontalDrag = { change, dx ->
                swipeDx += dx
                val open = if (fromRight) swipeDx < -slop else swipeDx > slop
                if (open) {
                    // Consuming the change keeps other pointer handlers from reacting to this drag
                    // as well.
                    change.consume()
                    vm.closeMenus()
                    vm.programsBarShown = true  // reveal it as a floating pop-out
                }
            },
        )
    }
}

/**
 * Edge pop-out for the Programs Bar: overlays the desktop from the bar's edge. Opened by a
 * swipe from that edge, dismissed by a horizontal swipe on the panel or a tap in the blank area.
 */
@Composable
private fun ProgramsBarPopout(vm: LauncherViewModel, statusPadding: Dp) {
    // Same gating as programsBarSwipe, so the pop-out exists only when a swipe could open it.
    if (vm.programsBar == ProgramsBar.Off || !vm.programsBarSwipe) return
    val fromRight = vm.programsBar == ProgramsBar.Right
    // Closing needs only 32dp of travel, less than the 48dp that opens it.
    val shut = with(LocalDensity.current) { 32.dp.toPx() }
    // This full-screen tap catcher is composed before the panel, so the panel lies above it and
    // only taps outside the panel hide it.
    if (vm.programsBarShown) {
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { vm.programsBarShown = false } },
        )
    }
    // The alignment pins the panel against the bar's own edge, vertically centred.
    Box(Modifier.fillMaxSize(), contentAlignment = if (fromRight) Alignment.CenterEnd else Alignment.CenterStart) {
        AnimatedVisibility(
            visible = vm.programsBarShown,
            enter = slideInHorizontally(tween(160)) { w -> if (fromRight) w else -w },
            exit = slideOutHorizontally(tween(140)) { w -> if (fromRight) w else -w },
        ) {
            ProgramsBarStrip(
                vm, statusPadding,
                Modifier.pointerInput(fromRight) {
                    var dx = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dx = 0f },
                        onHorizontalDrag = { change, d ->
                            dx += d
                            val close = if (fromRight) dx < -shut else dx > shut
                            if (close) {
                                change.consume()
                                vm.closeMenus()
                                vm.programsBarShown = false
                            }
                        },
                    )
                },
                { vm.programsBarShown = false },
            )
        }
    }
}

/**
 * A black screen that calls vm.wake on any tap.
 */
@Composable
private fun SafeToTurnOffScreen(vm: LauncherViewModel) {
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) { detectTapGestures { vm.wake() } },
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            "It's now safe to turn off\nyour computer.",
            style = TextStyle(color = Color(0xFFFF8C00), fontSize = 24.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center),
        )
        // Both texts are centred in the same Box, so the top padding is what pushes this hint
        // below the main message instead of over it.
        BasicText(
            "(tap anywhere to turn it back on)",
            modifier = Modifier.padding(top = 140.dp),
            style = TextStyle(color = Color(0xFF555555), fontSize = 12.sp, fontFamily = FontFamily.Monospace),
        )
    }
}

/**
 * Static boot splash with no state and no input handling.
 */
@Composable
private fun BootScreen() {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            PixelIcon(Art.flag, 96.dp)
            Spacer(Modifier.height(20.dp))
            BasicText("Starting Windows 95...", style = TextStyle(color = Color(0xFFC0C0C0), fontSize = 16.sp, fontFamily = FontFamily.Monospace))
        }
    }
}

// ---------- DOS terminal ----------

@Composable
private fun DosScreen(vm: LauncherViewModel) {
    // The terminal history is remembered only while this screen is composed, and it starts with
    // the banner lines each time.
    val lines = remember {
        mutableStateListOf(
            "Microsoft(R) Windows 95",
            "   (C)Copyright Microsoft Corp 1981-1995.",
            "",
            "Type HELP for a list of commands, EXIT to return to Windows.",
            "",
        )
    }
    var input by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    val focus = remember { FocusRequester() }
    val kb = LocalSoftwareKeyboardController.current

    // Runs once on entry: it focuses the prompt field and shows the keyboard, and runCatching
    // stops a failed focus request from throwing.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
        kb?.show()
    }
    // Keyed on lines.size, it waits one frame so the new line is laid out and maxValue is updated,
    // then scrolls to the bottom. CLS also changes the size, so it fires then too.
    LaunchedEffect(lines.size) { withFrameNanos { }; scroll.scrollTo(scroll.maxValue) }

    Column(
        Modifier.fillMaxSize().background(Color.Black)
            .imePadding()
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Column(
            Modifier.weight(1f).verticalScroll(scroll).padding(10.dp),
        ) {
            // Empty strings become a single space, so blank lines still take one line of height.
            for (l in lines) BasicText(l.ifEmpty { " " }, style = DOS_STYLE)
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicText("C:\\>", style = DOS_STYLE)
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    textStyle = DOS_STYLE,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        executeDosCommand(lines, vm, input)
                        input = ""
                        runCatching { focus.requestFocus() }
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(Color(0xFFC0C0C0)),
                )
            }
        }
    }
}

/**
 * The raw input is echoed after the prompt before anything else. Blank or all-space input adds
 * only that echo, with no output and no blank separator.
 */
private fun executeDosCommand(
    lines: SnapshotStateList<String>,
    vm: LauncherViewModel,
    raw: String,
) {
    lines.add("C:\\>$raw")
    val cmd = raw.trim()
    // Lowercasing with Locale.ROOT matches verbs the same way in every device locale, while cmd
    // keeps the user's casing for arguments.
    val verb = cmd.lowercase(Locale.ROOT)
    // Exact verbs are tested before the prefix checks. For "echo", the text after the first four
    // characters is trimmed: "ECHO  Hi " trims to "ECHO  Hi" and prints "Hi", and "echohi" prints
    // "hi".
    if (cmd.isNotEmpty()) when {
        // EXIT and WIN both go back through vm.wake.
        verb == "exit" || verb == "win" -> vm.wake()
        // This also clears the echoed prompt line, so after CLS the screen holds only the blank
        // line added at the end.
        verb == "cls" -> lines.clear()
        verb == "ver" -> { lines.add(""); lines.add("Windows 95. [Version 4.00.950]") }
        verb == "help" -> {
            listOf(
                "DIR      list installed programs",
                "START x  run program x",
                "VER      show version",
                "DATE     show date",
                "TIME     show time",
                "ECHO x   print x",
                "CLS      clear the screen",
                "EXIT     return to Windows",
            ).forEach { lines.add(it) }
        }
        verb == "dir" -> {
            lines.add(" Volume in drive C is ANDROID")
            lines.add(" Directory of C:\\PROGRA~1")
            lines.add("")
            // Example: "Calculator" becomes "CALCULATOR" padded to 26 columns, then "<APP>".
            // Labels are cut to 24 characters, so at least two spaces always come before "<APP>".
            vm.apps.forEach { lines.add(it.label.uppercase(Locale.ROOT).take(24).padEnd(26) + "<APP>") }
            lines.add("        ${vm.apps.size} file(s)")
        }
        verb == "date" -> lines.add("Current date is " + DateFormat.getDateInstance(DateFormat.FULL).format(Date()))
        verb == "time" -> lines.add("Current time is " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date()))
        verb.startsWith("echo") -> lines.add(cmd.drop(4).trim())
        // cmd is already trimmed, so a bare "start" never matches "start " and falls through to
        // the error. The target keeps its original case, but the matching ignores case.
        verb.startsWith("start ") -> {
            val target = cmd.drop(6).trim()
            // An exact label match wins. Otherwise the first app whose label starts with the
            // target is used, so "start cal" picks the first app whose label starts with "Cal" in
            // vm.apps order.
            val app = vm.apps.firstOrNull { it.label.equals(target, true) }
                ?: vm.apps.firstOrNull { it.label.startsWith(target, true) }
            if (app != null) vm.launch(app) else lines.add("Bad command or file name")
        }
        else -> lines.add("Bad command or file name")
    }
    // Each non-blank command ends with one blank separator line, unknown ones included.
    if (cmd.isNotEmpty()) lines.add("")
}
