/*
 * Draws the launcher desktop as a centred grid of icon cells sized by the view model's icon scale,
 * and draws the floating context menu above it. Desktop works out columns, rows and pixel geometry
 * from its constraints. It starts effects that fit the slots to that grid and report the geometry,
 * then offsets each slot that falls inside the grid to its cell. Each icon's gestures go through
 * iconGestures: a drag's movement is held in local state, and on release it becomes a drop cell or
 * an icon menu. ContextMenuLayer shows whatever menu the view model holds in vm.contextMenu and
 * clamps it inside the layer.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.Visual
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

// Windows 95 desktop: a wallpaper surface with an invisible grid of cells.
// Icons snap onto cells; a long press drags them between cells.
const val CELL_W_DP = 84
/**
 * DesktopIcon sizes itself from these same base sizes, so each icon fills exactly one unscaled
 * cell before the scale is applied.
 */
const val CELL_H_DP = 100
const val TASKBAR_DP = 50

/**
 * Passed to VisualIcon as the tint for the selected icon only.
 */
private val SELECTED_TINT = Color(0x990000A8)

/**
 * Background long press clears the selection and opens the desktop menu, and a background tap
 * clears the selection and closes menus; icons consume their own presses, so they never reach
 * these handlers.
 */
@Composable
fun Desktop(vm: LauncherViewModel, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // The status-bar inset plus a 6dp gap is taken off the height before rows are counted, and
    // added back as a pixel offset to every row.
    val topPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 6.dp
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Cell size follows the icon scale.
    val scale = vm.iconScale
    // For example, scale 1.5 gives 126 by 150 dp cells.
    val cellW = (CELL_W_DP * scale).dp
    val cellH = (CELL_H_DP * scale).dp

    // Only the icon whose id matches dragId gets dragDelta added to its offset; dragDelta sums
    // pointer movement since that drag started.
    var dragId by remember { mutableStateOf<String?>(null) }
    var dragDelta by remember { mutableStateOf(Offset.Zero) }
    // Position of the desktop in the root, kept outside of snapshot state.
    val origin = remember { arrayOf(Offset.Zero) }

    BoxWithConstraints(
        modifier = modifier
            .onGloballyPositioned { origin[0] = it.positionInRoot() }
            .background(vm.wallpaper)
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = { at ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        vm.selectedId = null
                        vm.showContext(origin[0] + at, vm.desktopMenu())
                    },
                    onTap = { vm.selectedId = null; vm.closeMenus() },
                )
            },
    ) {
        // For example, 411dp of width with 84dp cells gives floor(4.89) = 4 columns; the minimum
        // of 1 keeps coerceIn(0, cols - 1) below valid.
        val cols = floor(maxWidth / cellW).toInt().coerceAtLeast(1)
        val rows = floor((maxHeight - topPad) / cellH).toInt().coerceAtLeast(1)
        val cw = with(density) { cellW.toPx() }
        val ch = with(density) { cellH.toPx() }
        // This spreads leftover height across the rows: 700px available with 263px cells gives 2
        // rows, each 350px tall. The max only matters when rows was forced to 1 and the space is
        // shorter than one cell.
        val rowH = max(ch, with(density) { (maxHeight - topPad).toPx() } / rows)
        val top = with(density) { topPad.toPx() }
        // This centres the grid: 1080px wide with 231px cells uses 924px, leaving 78px on the
        // left; the clamp at 0 covers a single forced column wider than the screen.
        val left = ((with(density) { maxWidth.toPx() } - cols * cw) / 2f).coerceAtLeast(0f)

        // Re-arrange whenever the grid size or the number of icons changes.
        LaunchedEffect(cols, rows, vm.desktop.size) {
            // The layout is saved only when fitting moved something.
            fitDesktopToGrid(vm, cols, rows)
        }

        // Report the rendered geometry whenever it changes, for the PC bridge.
        LaunchedEffect(cols, rows, maxWidth, maxHeight, bottomInset, scale) {
            // This reruns when any key changes and hands the bridge the same left and rowH values
            // the icons below are placed with.
            reportDesktopLayout(vm, this@BoxWithConstraints, topPad, bottomInset, density, cellW, cols, rows, left, rowH)
        }

        // Slots outside the grid, or without a label or visual, are skipped rather than clamped;
        // moving out-of-range slots is left to the fitting effect.
        for (slot in vm.desktop.toList()) {
            if (slot.col !in 0 until cols || slot.row !in 0 until rows) continue
            val name = vm.labelOf(slot.id) ?: continue
            val visual = vm.visualOf(slot.id) ?: continue
            // Keying by id keeps each icon's composition and gesture coroutine with the same slot
            // when the list order changes.
            key(slot.id) {
                val isDragging = dragId == slot.id
                val baseX = slot.col * cw + left
                val baseY = slot.row * rowH + top
                val homeX = (if (isDragging) dragDelta.x else 0f) + baseX
                val homeY = (if (isDragging) dragDelta.y else 0f) + baseY
                val selected = vm.selectedId == slot.id
                val itemMod = Modifier
                    .offset { IntOffset(homeX.roundToInt(), homeY.roundToInt()) }
                    .zIndex(if (isDragging) 10f else 0f)

                DesktopIcon(
                    label = name,
                    visual = visual,
                    selected = selected,
                    scale = scale,
                    modifier = iconGestures(
                        itemMod,
                        onSelect = { vm.closeMenus(); vm.selectedId = slot.id },
                        onOpen = { vm.openShortcut(slot.id) },
                        onLongStart = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            dragId = slot.id
                            dragDelta = Offset.Zero
                        },
                        onLongDrag = { dragDelta = dragDelta + it },
                        onLongEnd = { moved: Offset ->
                            if (moved.getDistance() > with(density) { 12.dp.toPx() }) {
                                // Drop onto the cell under the icon's center.
                                val centerX = dragDelta.x + baseX + cw / 2f - left
                                // For example, col 1, cw 231, left 78 and dragDelta.x 250 give
                                // baseX 309 and centerX 596.5, which falls in column 2; the
                                // coerceIn calls clamp drops past the edges to the nearest cell.
                                val centerY = dragDelta.y + baseY + rowH / 2f - top
                                val dropCol = floor(centerX / cw).toInt().coerceIn(0, cols - 1)
                                val dropRow = floor(centerY / rowH).toInt().coerceIn(0, rows - 1)
                                vm.dropIcon(slot.id, dropCol, dropRow)
                            } else {
                                // The menu is anchored 55% across and down the icon's cell,
                                // converted to root coordinates.
                                vm.showContext(
                                    origin[0] + Offset(cw * 0.55f + baseX, 0.55f * rowH + baseY),
                                    vm.iconMenu(slot.id),
                                )
                            }
                            dragId = null
                            dragDelta = Offset.Zero
                        },
                    ),
                )
            }
        }
    }
}

/**
 * A fixed cell-sized column holding a 48dp (scaled) image with a label of up to two lines under
 * it; selection tints the image and highlights the label background.
 */
@Composable
private fun DesktopIcon(
    label: String,
    visual: Visual,
    selected: Boolean,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    val win95 = LocalW95Theme.current
    Column(
        modifier = modifier
            .width((CELL_W_DP * scale).dp)
            .height((CELL_H_DP * scale).dp)
            .padding(start = 2.dp, top = 6.dp, end = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        VisualIcon(
            visual = visual,
            size = (48 * scale).dp,
            tint = if (selected) SELECTED_TINT else null,
        )
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .background(if (selected) win95.highlight else Color.Transparent)
                .padding(horizontal = 3.dp, vertical = 1.dp),
        ) {
            W95Text(
                text = label,
                modifier = Modifier.fillMaxWidth(),
                color = win95.label,
                fontSize = (12 * scale).sp,
                maxLines = 2,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// Resolve a Visual to a Compose icon.
@Composable
fun VisualIcon(visual: Visual, size: Dp, modifier: Modifier = Modifier, tint: Color? = null) {
    // The when is exhaustive over Art and Img, and only Img passes a smooth flag.
    when (visual) {
        is Visual.Art -> PixelIcon(visual.art, size, modifier, tint)
        is Visual.Img -> PixelImage(visual.image, size, modifier, tint, visual.smooth)
    }
}

/**
 * pointerInput(Unit) starts its coroutine once, while these lambdas capture per-composition values
 * such as baseX and dragDelta. Without rememberUpdatedState, a stale onLongEnd would work out
 * drops from the icon's earlier cell.
 */
@Composable
private fun iconGestures(
    modifier: Modifier,
    onSelect: () -> Unit,
    onOpen: () -> Unit,
    onLongStart: () -> Unit,
    onLongDrag: (Offset) -> Unit,
    onLongEnd: (Offset) -> Unit,
): Modifier {
    val sel = rememberUpdatedState(onSelect)
    val open = rememberUpdatedState(onOpen)
    val lStart = rememberUpdatedState(onLongStart)
    val lDrag = rememberUpdatedState(onLongDrag)
    val lEnd = rememberUpdatedState(onLongEnd)
    // A press selects the icon; releasing before the long-press timeout opens it,
    // holding past the timeout starts a drag that ends on release. The press is consumed, so the
    // desktop underneath does not also take it as its own long press.
    return modifier.pointerInput(Unit) {
        // awaitEachGesture runs one whole gesture, from first press until every pointer lifts,
        // then waits for the next.
        awaitEachGesture { awaitIconGesture(sel, open, lStart, lEnd, lDrag) }
        // pointerInput keeps the handlers' latest values via rememberUpdatedState.
    }
}

// Context-menu layer: clamps the floating menu inside the layer and dismisses
// on any tap or long press elsewhere.
@Composable
fun ContextMenuLayer(vm: LauncherViewModel, modifier: Modifier = Modifier) {
    // The whole layer, including its tap catcher, is composed only while a menu is open.
    val menu = vm.contextMenu ?: return
    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onLongPress = { vm.closeContext() }, onTap = { vm.closeContext() }) },
    ) {
        val popupMod = Modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
            // For example, layer width 1080, menu width 400 and at.x 900 give x = 680;
            // coerceAtLeast(0) pins a menu wider than the layer to 0 instead of making an empty
            // range.
            val x = menu.at.x.roundToInt().coerceIn(0, (constraints.maxWidth - placeable.width).coerceAtLeast(0))
            val y = menu.at.y.roundToInt().coerceIn(0, (constraints.maxHeight - placeable.height).coerceAtLeast(0))
            // Taking the full layer size makes x and y offsets from the layer's top-left corner.
            layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(x, y) }
        }
        Box(modifier = popupMod) {
            W95MenuList(menu.entries, onDismiss = { vm.closeContext() })
        }
    }
}
