/*
 * Draws a Windows 95 style taskbar: a Start button, an etched divider, one button per open window
 * and a tray holding a connection icon, battery gauge and clock. Taskbar reads startOpen, windows,
 * focusedId and bridgeClients from the view model, and sends clicks back through toggleStart,
 * toggleWindow and openWindow. Tray keeps its own clock and battery state in remembered values. A
 * broadcast receiver updates them, registered when Tray enters the composition and unregistered
 * when it leaves.
 */
package dev.win95.launcher.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.Win
import dev.win95.launcher.WinKind
import java.util.Date

@Composable
fun Taskbar(vm: LauncherViewModel, modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxWidth()
            .background(W95.face)
            .drawBehind {
                // Two 1dp lines across the top edge, light then white, give the bar its raised
                // rim; drawBehind paints them beneath the rows.
                val px1 = 1.dp.toPx()
                drawRect(W95.light, Offset(0f, 0f), Size(size.width, px1))
                drawRect(W95.white, Offset(0f, px1), Size(size.width, px1))
            }
            // Respect the Android navigation bar so the Start row is never
            // pushed off-screen by the phone's gesture/nav area.
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(TASKBAR_DP.dp)
                .padding(horizontal = 4.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StartButton(vm.startOpen) { vm.toggleStart() }
            Spacer(Modifier.width(6.dp))
            Grip()
            Spacer(Modifier.width(6.dp))

            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                val wins = vm.windows
                if (wins.isNotEmpty()) {
                    val gap = 3.dp
                    // Each task button gets an equal share of the width left after the gaps,
                    // capped at 150dp and never below 36dp. Example: 400dp with 3 windows gives
                    // (400 - 2*3) / 3 ≈ 131dp each. With 20 windows in 200dp the share is (200 -
                    // 57) / 20 ≈ 7dp, which is raised to 36dp.
                    val w = minOf(150.dp, (maxWidth - gap * (wins.size - 1)) / wins.size).coerceAtLeast(36.dp)
                    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        // Buttons appear in ascending id order, whatever order vm.windows holds
                        // them in.
                        vm.windows.toList().sortedBy { it.id }.forEach { win ->
                            val focused = vm.focusedId == win.id
                            // The focused window's button is drawn sunken with a light fill and a
                            // bold title; a click hands the id to toggleWindow.
                            TaskButton(win, focused, w) { vm.toggleWindow(win.id) }
                        }
                    }
                }
            }

            Spacer(Modifier.width(6.dp))
            // Tray: connection icon (while bridge clients are connected), battery and clock.
            Tray(vm.bridgeClients > 0, onClick = { vm.openWindow(WinKind.DateTime) })
        }
    }
}

@Composable
private fun StartButton(open: Boolean, onClick: () -> Unit) {
    // A dedicated interaction source lets the pressed state be observed, and indication = null
    // removes the default ripple. The sunken bevel is then the only press feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // While the menu is open or the button is pressed, draw it sunken with a
    // black border and focus dots, and shift the content by 1dp.
    val sunken = open || pressed
    // The black border comes before the bevel in the chain, so it sits outside the bevel. The
    // bevel flips from raised to sunken along with the focus dots and the 1dp content shift.
    Box(
        Modifier
            .height(40.dp)
            .then(if (sunken) Modifier.border(1.dp, W95.black) else Modifier)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .bevel(raised = !sunken)
            .then(if (sunken) Modifier.focusDots() else Modifier)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.offset(x = if (sunken) 1.dp else 0.dp, y = if (sunken) 1.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PixelIcon(Art.flag, 24.dp)
            Spacer(Modifier.width(6.dp))
            W95Text("Start", fontSize = 17.sp, bold = true)
        }
    }
}

@Composable
private fun Grip() {
    // A 1dp shadow line next to a 1dp white line, 36dp tall, reads as an etched vertical groove
    // between Start and the task buttons.
    Row(
        Modifier.height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(1.dp).fillMaxHeight().background(W95.shadow))
        Box(Modifier.width(1.dp).fillMaxHeight().background(W95.white))
    }
}

@Composable
private fun TaskButton(win: Win, focused: Boolean, width: Dp, onClick: () -> Unit) {
    // The pressed state is never read here; the source exists only so the default indication can
    // be switched off.
    val src = remember { MutableInteractionSource() }
    Box(
        Modifier
            .width(width)
            .height(38.dp)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .bevel(raised = !focused, fill = if (focused) W95.light else W95.face)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PixelIcon(art(win.kind), 18.dp)
            Spacer(Modifier.width(5.dp))
            W95Text(win.kind.title, fontSize = 13.sp, bold = focused)
        }
    }
}

/** Current time formatted with the device's own clock convention (12/24h). */
internal fun formatTime(ctx: Context): String =
    DateFormat.getTimeFormat(ctx).format(Date())

@Composable
private fun Tray(connected: Boolean, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // The clock seeds from the phone's own format and refreshes on a per-minute
    // tick, so it uses the phone's 12/24-hour preference and locale.
    val time = remember { mutableStateOf(formatTime(ctx)) }
    // A percent of -1 means unknown, and the battery glyph stays hidden until a battery broadcast
    // supplies a level. ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally
    // delivers the current value straight away.
    val battery = remember { mutableStateOf(BatteryInfo(-1, false)) }
    // Keyed on ctx, so a new context disposes the old receiver before a new one is registered.
    DisposableEffect(ctx) {
        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    // The level is scaled to a percentage by integer division, e.g. level 45 with
                    // scale 50 gives 90. A missing level or a non-positive scale yields -1, which
                    // hides the glyph.
                    val pct = if (level < 0 || scale <= 0) -1 else (level * 100 / scale)
                    // Charging or full both count as charging.
                    val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL
                    battery.value = BatteryInfo(pct, charging)
                } else {
                    time.value = formatTime(c) // TIME_TICK / TIME_SET / TIMEZONE / SCREEN_ON
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)   // minute boundary: picks up clock-format changes
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        // Not exported, so other apps cannot send to this receiver; the system broadcasts in the
        // filter still arrive.
        ContextCompat.registerReceiver(ctx, rx, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        time.value = formatTime(ctx) // refresh when the effect starts
        // Unregistering on dispose stops updates once Tray leaves the composition.
        onDispose { ctx.unregisterReceiver(rx) }
    }
    Row(
        Modifier
            .height(38.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .bevel(false, true)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (connected) {
            PixelIcon(Art.network, 20.dp)
            Spacer(Modifier.width(8.dp))
        }
        // Only shown once a valid percentage has arrived.
        if (battery.value.percent >= 0) {
            BatteryGlyph(battery.value.percent, battery.value.charging)
            Spacer(Modifier.width(8.dp))
        }
        W95Text(time.value, fontSize = 14.sp)
    }
}

// Battery indicator: a black-outlined cell with a small nub on the right,
// a white interior and a solid fill to the charge level.
@Composable
private fun BatteryGlyph(percent: Int, charging: Boolean) {
    // The glyph is 20 by 11dp, and the rightmost 2dp hold the nub.
    Canvas(Modifier.size(20.dp, 11.dp)) {
        val px1 = 1.dp.toPx()
        val px2 = 2.dp.toPx()
        // The cell body stops 2dp short of the right edge, leaving room for the nub drawn after
        // it.
        val cellW = size.width - px2
        val cellH = size.height
        // black outline
        drawRect(W95.black, Offset(0f, 0f), Size(cellW, cellH))
        // white interior
        drawRect(W95.white, Offset(px1, px1), Size(cellW - 2 * px1, cellH - 2 * px1))
        // charge fill: red when low (and not charging), green otherwise
        val frac = percent.coerceIn(0, 100) / 100f
        // Red only at 20% or below while not charging. For example, 15% unplugged is red, 15%
        // charging is green and 21% is green.
        val col = if (percent <= 20 && !charging) Color(0xFFFF0000) else Color(0xFF008000)
        // The fill is inset by 2dp, a 1dp outline plus a 1dp white margin, and its width scales
        // with the charge. With an 18dp cell the inner track is 14dp, so 50% fills 7dp.
        drawRect(col, Offset(2 * px1, 2 * px1), Size((cellW - 4 * px1) * frac, cellH - 4 * px1))
        // battery nub on the right
        drawRect(W95.black, Offset(cellW, cellH * 0.3f), Size(px2, cellH * 0.4f))
    }
}
