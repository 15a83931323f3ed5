/*
 * Draws the Start menu layer in the bottom-left corner: a vertical banner, the main rows, and a
 * cascade submenu placed beside the active row. Each StartRow records its top in root coordinates.
 * StartMenuLayer then measures and places the submenu from those tops, the measured main-menu
 * width and the status-bar anchor. vm.startSub is the shared state: it picks which submenu SubMenu
 * shows and, in Narrow style, shrinks the main rows to icons only. The same file also holds the
 * Programs bar strip and the press-highlighting IconCell and ProgramRow, whose long press opens a
 * context menu at the touch point.
 */
package dev.win95.launcher.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.win95.launcher.AppEntry
import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.MenuItem
import dev.win95.launcher.MenuSeparator
import dev.win95.launcher.MsgIcon
import dev.win95.launcher.ProgramsMenuStyle
import dev.win95.launcher.WinKind
import kotlin.math.roundToInt

// ============================================================================
// START MENU + PROGRAMS MENU (Win95 menus anchored to the taskbar)
// ============================================================================

const val HELP_TEXT = "Tap an icon to open it.\n\nPress and hold an icon, then drag it to move it. Let go without dragging to get its menu.\n\nDrop a shortcut on the Recycle Bin to remove it from the desktop.\n\nStart > Programs lists every app. Press and hold one to make a shortcut.\n\nPress and hold the desktop for Properties."

/**
 * The two main-column widths: the full one with labels, and the compact one used when Narrow style
 * is on and a submenu is open.
 */
private val MAIN_WIDTH = 230.dp
private val MAIN_COMPACT = 52.dp
private val MAIN_ROW = 54.dp
private val SUB_ROW = 46.dp

@Composable
fun StartMenuLayer(vm: LauncherViewModel, statusPadding: Dp, modifier: Modifier = Modifier) {
    // The status-bar padding in whole pixels. The submenu is never placed above it, and its height
    // is capped to the space below it.
    val anchor = with(LocalDensity.current) { statusPadding.toPx().roundToInt() }
    // Row tops in root coordinates, for the submenu to align to.
    val rowTops = remember { mutableStateMapOf<String, Float>() }
    // The measured width in pixels of the whole main menu, banner included. It stays 0 until the
    // first measure, and it drives both the submenu's x position and its width cap.
    var mainWidth by remember { mutableIntStateOf(0) }

    // A tap anywhere on the full-screen layer that no inner detector consumes closes every menu.
    Box(modifier.fillMaxSize().pointerInput(Unit) {
        detectTapGestures { vm.closeMenus() }
    }) {
        // height(IntrinsicSize.Min) gives the row the column's natural height, so the banner's
        // fillMaxHeight matches the rows instead of stretching to the screen.
        Row(
            Modifier
                .align(Alignment.BottomStart)
                .onSizeChanged { mainWidth = it.width }
                .bevel(raised = true)
                .height(IntrinsicSize.Min)
                .pointerInput(Unit) { detectTapGestures { /* swallow taps so the menu stays open */ } },
        ) {
            StartBanner(Modifier.width(34.dp).fillMaxHeight())
            // This is true only when the style is Narrow and a submenu is open. The width change
            // then flows through onSizeChanged into mainWidth, which moves the submenu left.
            val narrow = vm.programsMenuStyle ==
                ProgramsMenuStyle.Narrow && vm.startSub != null
            Column(Modifier.width(if (narrow) MAIN_COMPACT else MAIN_WIDTH)) {
                // Rows with an arrow toggle startSub to their key. Only "programs" and "settings"
                // have a matching branch in SubMenu.
                StartRow(vm, rowTops, "programs", "Programs", Art.programs, hasArrow = true)
                StartRow(vm, rowTops, "settings", "Settings", Art.controlPanel, hasArrow = true)
                StartRow(vm, rowTops, "documents", "Documents", Art.doc, hasArrow = false) {
                    vm.files.openExplorer()
                }
                StartRow(vm, rowTops, "find", "Find", Art.find, hasArrow = false) { vm.openWindow(WinKind.Find) }
                StartRow(vm, rowTops, "help", "Help", Art.help, hasArrow = false) {
                    vm.message("Windows Help", HELP_TEXT, MsgIcon.Question)
                }
                StartRow(vm, rowTops, "run", "Run...", Art.run, hasArrow = false) { vm.openWindow(WinKind.Run) }
                MenuSeparatorLine()
                StartRow(vm, rowTops, "shutdown", "Shut Down...", Art.shutdown, hasArrow = false) {
                    vm.openWindow(WinKind.ShutDown)
                }
            }
        }
        // Cascade submenu, laid out over the whole layer and aligned with
        // its parent row.
        val sub = vm.startSub
        // Every style except Wide counts as fitBeside.
        val fitBeside = vm.programsMenuStyle != ProgramsMenuStyle.Wide
        // Outside Wide mode the submenu is capped to the space right of the
        // START menu and placed beside it; in Wide mode it may use the full
        // width and is shifted left to stay on screen.
        if (sub != null) {
            // A custom layout that spans the layer. Example: maxWidth 1080 and mainWidth 600 cap
            // the submenu width at 480 when fitBeside; maxHeight 2000 and anchor 60 cap its height
            // at 1940.
            val openSize = Modifier.layout { measurable, constraints ->
                val maxSubWidth = if (fitBeside)
                    (constraints.maxWidth - mainWidth).coerceAtLeast(0)
                else constraints.maxWidth
                val maxSubHeight = (constraints.maxHeight - anchor).coerceAtLeast(0)
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = 0,
                        maxWidth = maxSubWidth,
                        minHeight = 0,
                        maxHeight = maxSubHeight,
                    ),
                )
                // The row's root y is used directly as the offset inside this layer, then clamped
                // so the submenu's bottom stays on screen. Example: a row top of 1800, a height of
                // 600 and a maxHeight of 2000 give min(1800, 1400) = 1400. A key with no recorded
                // top falls back to 0.
                val aligned =
                    (rowTops[sub] ?: 0f).roundToInt().coerceAtMost(
                        constraints.maxHeight - placeable.height,
                    )
                // The anchor clamp comes last, so it wins over the row alignment. Because the
                // height was capped to maxHeight minus anchor, both limits can hold together.
                val y = aligned.coerceAtLeast(anchor)
                // In Wide mode the submenu starts at mainWidth, pulled left so its right edge
                // fits. Example: maxWidth 1080, mainWidth 600 and width 700 give min(600, 380) =
                // 380, never below 0.
                val x = if (fitBeside) mainWidth
                else mainWidth.coerceAtMost(constraints.maxWidth - placeable.width)
                    .coerceAtLeast(0)
                // The layout reports the full layer size, so the placeable can go anywhere within
                // it.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(x, y)
                }
            }
            Box(openSize) { SubMenu(vm, sub) }
        }
    }
}

@Composable
private fun StartRow(
    model: LauncherViewModel,
    rowTops: MutableMap<String, Float>,
    key: String,
    label: String,
    art: PixelArt,
    hasArrow: Boolean,
    onTap: () -> Unit = {},
) {
    // This is the same condition as narrow in StartMenuLayer. While it holds, labels are blanked
    // and arrows hidden, leaving icon-only rows.
    val collapsedSub =
        model.programsMenuStyle == ProgramsMenuStyle.Narrow && model.startSub != null
    MenuRow(
        label = if (collapsedSub) "" else label,
        modifier = Modifier
            .onGloballyPositioned { rowTops[key] = it.positionInRoot().y },
        art = art,
        iconSize = 32.dp,
        height = MAIN_ROW,
        fontSize = 17.sp,
        showArrow = hasArrow && !collapsedSub,
        active = model.startSub == key,
        onTap = {
            if (hasArrow) model.startSub = if (model.startSub == key) null else key
            else {
                // The open submenu is cleared before the row's action runs, so a leaf row always
                // closes any cascade.
                model.startSub = null
                onTap()
            }
        },
    )
}

@Composable
private fun StartBanner(modifier: Modifier) {
    // Paints a black-to-gray vertical gradient, then draws the banner text through the native
    // canvas because it needs rotation.
    Canvas(modifier) {
        drawRect(Brush.verticalGradient(listOf(Color.Black, Color(0xFF808080))))
        val nc = drawContext.canvas.nativeCanvas
        val p = Paint().apply { isAntiAlias = true; color = 0xFFFFFFFF.toInt() }
        p.textSize = 25.sp.toPx()
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        nc.save()
        // The origin moves to near the bottom-right corner and rotates by -90 degrees, so the text
        // reads bottom to top with its baseline along the right edge.
        nc.translate(size.width - 8.dp.toPx(), size.height - 12.dp.toPx())
        nc.rotate(-90f)
        nc.drawText("Windows", 0f, 0f, p)
        // The width is measured with the bold typeface before the switch to normal, so "95" starts
        // just past the end of "Windows" with a 6 dp gap on the rotated baseline.
        val w = p.measureText("Windows")
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.color = 0xFFDFDFDF.toInt()
        nc.drawText("95", w + 6.dp.toPx(), 0f, p)
        nc.restore()
    }
}

// ---------------------------------------------------------------------------
// SUBMENUS
// ---------------------------------------------------------------------------

@Composable
private fun SubMenu(model: LauncherViewModel, key: String) {
    // Keys other than the two listed render nothing.
    when (key) {
        "programs" -> ProgramsMenu(model)
        "settings" -> W95MenuList(
            listOf(
                MenuItem("Control Panel", Art.controlPanel) { model.openAndroidSettings() },
                MenuItem("Display...", Art.computer) { model.openWindow(WinKind.Display) },
                MenuItem("Icons...", Art.programs) { model.openWindow(WinKind.Icons) },
                MenuItem("Lock Screen...", Art.logonKey) { model.openWindow(WinKind.LockScreen) },
                MenuItem("Network...", Art.network) { model.openWindow(WinKind.Network) },
                MenuItem("Default Home App...", Art.flag) { model.makeDefaultHome() },
                MenuItem("Windows Update...", Art.computer) {
                    model.update.checkForUpdate(true)
                },
                MenuSeparator,
                MenuItem("About Windows...", Art.info) { model.about() },
            ),
            onDismiss = {}, height = SUB_ROW,
        )

        else -> {}
    }
}

/**
 * The two built-in rows stay fixed at the top, and only the app list below the separator scrolls.
 */
@Composable
private fun ProgramsMenu(model: LauncherViewModel) {
    // Built-ins, a separator, then installed apps (scrolls).
    Column(Modifier.bevel(raised = true).width(272.dp)) {
        MenuRow("Windows Explorer", art = Art.computer, iconSize = 28.dp, height = SUB_ROW) {
            model.openWindow(WinKind.MyComputer)
        }
        MenuRow("MS-DOS Prompt", art = Art.dos, iconSize = 28.dp, height = SUB_ROW) {
            model.dosMode()
        }
        MenuSeparatorLine()
        // weight with fill = false lets the list shrink to its content but take no more than the
        // height left over. That height is bounded by the cap set in StartMenuLayer.
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            val apps = model.apps
            // Keying items by app id keeps each row's remembered state, such as its pressed flag
            // and origin, with the same app when the list changes.
            items(apps, key = { it.id }) { app -> ProgramRow(model, app) }
        }
    }
}

/**
 * A full-height vertical strip of icon cells whose top padding includes the status-bar padding.
 * Every cell calls onTap before its own action.
 */
@Composable
fun ProgramsBarStrip(vm: LauncherViewModel, statusPadding: Dp, modifier: Modifier = Modifier, onTap: () -> Unit = {}) {
    val cell = 60.dp
    Column(
        modifier
            .width(cell + 8.dp)
            .background(W95.face)
            .fillMaxHeight()
            .bevel(raised = true)
            .padding(start = 4.dp, top = 2.dp + statusPadding, end = 4.dp, bottom = 4.dp),
    ) {
        IconCell("My Computer", cell, { Pc() }) {
            onTap()
            vm.openWindow(WinKind.MyComputer)
        }
        MenuSeparatorLine()
        // With fill left at its default, the list takes all the height below the My Computer cell
        // and separator.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            val apps = vm.apps
            items(apps, key = { it.id }) { app ->
                IconCell(app.label, cell, { VisualIcon(vm.appVisual(app), cell - 16.dp) }) {
                    onTap()
                    vm.launch(app)
                }
            }
        }
    }
}

/**
 * A square cell that highlights while pressed. tryAwaitRelease returns on release or cancel, so
 * pressed is reset either way. The detector is keyed on label, so it restarts when the label
 * changes.
 */
@Composable
internal fun IconCell(
    label: String,
    cellSize: Dp,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onLongPress: ((Offset) -> Unit)? = null,
    onClick: () -> Unit,
) {
    var pressed by remember { mutableStateOf(false) }
    Box(
        modifier
            .size(cellSize)
            .background(if (pressed) LocalW95Theme.current.highlight else W95.face)
            .semantics { contentDescription = label }
            .pointerInput(label) {
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { onClick() },
                    onLongPress = onLongPress,
                )
            },
        contentAlignment = Alignment.Center,
    ) { icon() }
}

@Composable
fun ProgramRow(model: LauncherViewModel, entry: AppEntry) {
    var pressed by remember { mutableStateOf(false) }
    // A remembered one-element array holds the row's root position. Writing to it from
    // onGloballyPositioned does not trigger recomposition.
    val origin = remember { arrayOf(Offset.Zero) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(SUB_ROW)
            .background(if (pressed) LocalW95Theme.current.highlight else W95.face)
            .onGloballyPositioned { origin[0] = it.positionInRoot() }
            .pointerInput(entry.id) {
                // A long press adds the touch point, which is local to the row, to the stored root
                // origin. This gives showContext a root-coordinate position for this app's program
                // menu.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { model.launch(entry) },
                    onLongPress = { local ->
                        model.showContext(origin[0] + local, model.programMenu(entry))
                    },
                )
            }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VisualIcon(model.appVisual(entry), 30.dp)
        Spacer(Modifier.width(10.dp))
        // The label turns white while pressed to contrast with the highlight background, and
        // weight(1f) lets it take the width left after the icon and spacer.
        W95Text(entry.label, Modifier.weight(1f), if (pressed) W95.white else W95.black, 15.sp)
    }
}

/** The My Computer icon at the head of the Programs bar. */
@Composable
private fun Pc() = PixelIcon(Art.computer, 44.dp)
