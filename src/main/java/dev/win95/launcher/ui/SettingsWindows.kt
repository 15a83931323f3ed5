/*
 * Builds the bodies of the launcher's settings dialogs as Compose content, each taking the
 * LauncherViewModel and a close callback. Every screen reads its settings straight from view-model
 * properties, so a change made through a vm method shows on the next recomposition, and most
 * pickers and checkboxes write through at once. The desktop colour in DisplayContent works
 * differently: a remembered local state holds the preview, and only OK or Apply passes it to
 * setWallpaper. UpdateContent picks its text, progress bar and Yes/No buttons from one nullable
 * progress value, and NetworkContent formats the bridge address, alias and pairing code while the
 * bridge is on.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.win95.launcher.ICON_SCALES
import dev.win95.launcher.IconStyle
import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.ProgramsBar
import dev.win95.launcher.ProgramsMenuStyle
import dev.win95.launcher.WALLPAPERS

/**
 * Shows a global icon-style picker above a scrolling per-program list. The only selection marker
 * is bold text on the button whose style equals vm.iconStyle; tapping calls changeIconStyle at
 * once, and the bold moves to the new button on recomposition.
 */
@Composable
fun IconsContent(vm: LauncherViewModel, close: () -> Unit) {
    W95Text("Show program icons as:", fontSize = 13.sp)
    Spacer(Modifier.height(4.dp))
    // One button per style, side by side.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One equal-weight button per IconStyle constant; minWidth = 0.dp leaves the width to
        // weight(1f) alone, so all styles share one row.
        IconStyle.entries.forEach { style ->
            W95Button(
                onClick = { vm.changeIconStyle(style) },
                modifier = Modifier.weight(1f),
                minWidth = 0.dp,
            ) {
                W95Text(style.label, fontSize = 12.sp, bold = vm.iconStyle == style, maxLines = 1)
            }
        }
    }
    // Per-app overrides.
    Spacer(Modifier.height(8.dp))
    W95Text(
        "Tap a program's button to give it its own style.",
        fontSize = 12.sp, maxLines = 2,
    )
    Spacer(Modifier.height(4.dp))
    // The fixed 320.dp height bounds the list, so it scrolls on its own instead of growing with
    // the number of apps.
    LazyColumn(
        Modifier.fillMaxWidth().height(320.dp).bevel(fill = W95.white),
    ) {
        val apps = vm.apps
        // Keying rows by app id keeps each row's state attached to its app when the list reorders
        // or an app is added or removed.
        items(apps, key = { it.id }) { app ->
            iconsItem(app, vm)
        }
    }
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        W95Button(close, isDefault = true) { W95Text("Close") }
    }
}

/**
 * Two sunken group boxes. The first toggles the logon-screen overlay through toggleLockScreen. The
 * second calls applyLockWallpaper and then shows whatever status text the view model reports.
 */
@Composable
fun LockScreenContent(vm: LauncherViewModel, close: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().bevel(raised = false).padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        W95Text("Logon screen", fontSize = 13.sp, bold = true)
        Spacer(Modifier.height(4.dp))
        W95Checkbox(
            checked = vm.lockScreenOn,
            label = "Show \"Welcome to Windows\" when the phone wakes",
            onCheckedChange = { vm.toggleLockScreen(it) },
        )
        Spacer(Modifier.height(4.dp))
        W95Text(
            "Press OK on it to get to your PIN or fingerprint, which stay Android's own. Needs \"Display over other apps\" and shows a small notification while on.",
            fontSize = 12.sp, maxLines = 6,
        )
    }
    Spacer(Modifier.height(8.dp))
    Column(
        Modifier.fillMaxWidth().bevel(raised = false).padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        W95Text("Lock screen wallpaper", fontSize = 13.sp, bold = true)
        Spacer(Modifier.height(4.dp))
        W95Text(
            "A Windows 95 sky with the flag, behind Android's own lock screen.",
            fontSize = 12.sp, maxLines = 4,
        )
        Spacer(Modifier.height(6.dp))
        W95Button({ vm.applyLockWallpaper() }) { W95Text("Apply Windows 95 sky") }
        // When lockWallpaperStatus is null neither the spacer nor the text is emitted, so no empty
        // gap is left under the button.
        vm.lockWallpaperStatus?.let {
            Spacer(Modifier.height(4.dp))
            W95Text(it, fontSize = 12.sp, maxLines = 4)
        }
    }
    Spacer(Modifier.height(10.dp))
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        W95Button(close, isDefault = true) { W95Text("OK") }
    }
}

/**
 * updateProgress drives three states. Null means an update is on offer and Yes/No are shown. A
 * value of 0 to 100 is a download percentage with a progress bar. Anything above 100 means
 * installing, with text only. Example: progress 42 shows "Downloading 0.1.N...  42%" and a bar
 * filled to 0.42 of its width.
 */
@Composable
fun UpdateContent(vm: LauncherViewModel, close: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.Top) {
        PixelIcon(Art.computer, size = 40.dp)
        Spacer(Modifier.width(14.dp))
        val progress = vm.update.updateProgress
        // The version shown is the fixed "0.1." prefix plus latestVersionCode, so code 7 reads as
        // 0.1.7.
        W95Text(
            if (progress == null) {
                "A newer version of Win95 Launcher is available (0.1.${vm.update.latestVersionCode})."
                    .plus("\n\nInstall it now? Your desktop stays as it is.")
                    .plus("\n\nThe first time, Android asks you to allow updates; after that they install by themselves.")
            } else if (progress <= 100) {
                "Downloading 0.1.${vm.update.latestVersionCode}...  $progress%"
            } else {
                "Installing... Windows will restart in a moment."
            },
            modifier = Modifier.weight(1f), maxLines = 14,
        )
    }
    // The bar is drawn only in the downloading state. The outer raised box is the track, and the
    // inner box is the filled part.
    vm.update.updateProgress?.let { progress ->
        if (progress <= 100) {
            Spacer(Modifier.height(6.dp))
            Box(
                Modifier.fillMaxWidth().height(20.dp)
                    .bevel(raised = true).padding(2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // progress / 100f turns the percentage into the fraction that fillMaxWidth
                // expects; 25 becomes 0.25, and 100 fills the track.
                Box(
                    Modifier.fillMaxWidth(progress / 100f).fillMaxHeight()
                        .background(LocalW95Theme.current.highlight)
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    // Yes and No appear only while updateProgress is null, so once a download or install has begun
    // this dialog offers no way to start or decline it again.
    if (vm.update.updateProgress == null) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            W95Button({ vm.update.installUpdate() }, isDefault = true) { W95Text("Yes") }
            W95Button({ vm.update.declineUpdate() }) { W95Text("No") }
        }
    }
}

@Composable
fun DisplayContent(vm: LauncherViewModel, close: () -> Unit) {
    // Local preview colour, seeded from vm.wallpaper on first composition only. Swatch taps change
    // just this state and the monitor mock-up above; the choice reaches the view model only
    // through OK or Apply.
    val wallpaper = remember { mutableStateOf(vm.wallpaper) }
    Box(Modifier.padding(start = 6.dp).bevel(raised = false).padding(horizontal = 10.dp, vertical = 4.dp)) {
        W95Text("Background", fontSize = 13.sp)
    }
    Column(
        Modifier.fillMaxWidth().bevel(raised = false).padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Monitor mock-up: a sunken frame whose screen is filled with the preview colour, with
            // a neck and a base drawn below it as plain boxes.
            Box(Modifier.width(150.dp).height(110.dp).bevel(raised = false).padding(7.dp), contentAlignment = Alignment.TopStart) {
                Box(Modifier.fillMaxSize().bevel(raised = true, fill = wallpaper.value))
            }
            Box(Modifier.width(50.dp).height(8.dp).background(W95.shadow))
            Box(Modifier.width(80.dp).height(6.dp).bevel(raised = false))
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { W95Text("Desktop colour:", fontSize = 13.sp) }
        Spacer(Modifier.height(4.dp))
        // Palette swatches: tap to preview, applies on OK/Apply
        WALLPAPERS.chunked(4).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // chunked(4) above splits the palette into rows of at most four. The last row may
                // be shorter, and SpaceEvenly then spreads its swatches across the full width; ten
                // colours, for example, give rows of 4, 4 and 2.
                row.forEach { (name, value) ->
                    val color = Color(value)
                    // A swatch counts as selected when its colour equals the preview. A selected
                    // swatch is drawn raised and its name bold.
                    val selected = wallpaper.value == color
                    // indication = null removes the press ripple, so the raised bevel on the
                    // chosen swatch is the only feedback. The remember call sits inside the loop,
                    // so each swatch position keeps its own source.
                    val interactionSource = remember { MutableInteractionSource() }
                    Column(
                        Modifier.width(70.dp)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { wallpaper.value = color },
                            )
                            .padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.size(34.dp).bevel(raised = selected, fill = color)
                        )
                        Spacer(Modifier.height(3.dp))
                        W95Text(name, fontSize = 11.sp, bold = selected, textAlign = TextAlign.Center, maxLines = 1)
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Column(
        Modifier.fillMaxWidth().bevel(raised = false).padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        W95Text("Desktop icon size:", fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Unlike the colour, icon size is saved immediately through changeIconScale and is not
            // undone by Cancel. Bold marks the entry whose scale equals vm.iconScale.
            ICON_SCALES.forEach { (name, scale) ->
                W95Button({ vm.changeIconScale(scale) }, modifier = Modifier.weight(1f), minWidth = 0.dp) {
                    W95Text(name, fontSize = 13.sp, bold = vm.iconScale == scale)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        W95Text("Programs bar:", fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ProgramsBar.entries.forEach { bar ->
                W95Button(
                    onClick = { vm.changeProgramsBar(bar) },
                    modifier = Modifier.weight(1f),
                    minWidth = 0.dp,
                ) {
                    W95Text(bar.label, fontSize = 13.sp, bold = vm.programsBar == bar, maxLines = 1)
                }
            }
        }
        // The checkbox shows the inverse of programsBarSwipe: checked means the bar is always
        // visible, unchecked means it is revealed by a swipe. The swipe goes away from the bar's
        // side. A Right bar is revealed by swiping left, and any other bar that is not Off by
        // swiping right.
        if (vm.programsBar != ProgramsBar.Off) {
            Spacer(Modifier.height(4.dp))
            val edge = if (vm.programsBar == ProgramsBar.Right) "left" else "right"
            W95Checkbox(
                checked = !vm.programsBarSwipe,
                label = "Always show",
                onCheckedChange = { vm.toggleProgramsBarAlwaysShow(it) },
            )
            // The hint appears only in swipe mode, because an always-visible bar needs no gesture.
            if (vm.programsBarSwipe) {
                W95Text("Swipe $edge on the desktop to show it.", fontSize = 12.sp, color = W95.shadow, maxLines = 2)
            }
        }
        Spacer(Modifier.height(8.dp))
        W95Text("Programs menu:", fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ProgramsMenuStyle.entries.forEach { style ->
                W95Button(
                    onClick = { vm.changeProgramsMenuStyle(style) },
                    modifier = Modifier.weight(1f),
                    minWidth = 0.dp,
                ) {
                    W95Text(style.label, fontSize = 13.sp, bold = vm.programsMenuStyle == style, maxLines = 1)
                }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // OK and Apply both commit the preview through setWallpaper, and only OK also closes.
        // Cancel just closes, which drops a previewed colour. Icon size, programs bar and programs
        // menu changes made above were saved when tapped and stay in place.
        W95Button({ vm.setWallpaper(wallpaper.value); close() }, isDefault = true, minWidth = 72.dp) { W95Text("OK") }
        W95Button(close, minWidth = 72.dp) { W95Text("Cancel") }
        W95Button({ vm.setWallpaper(wallpaper.value) }, minWidth = 72.dp) { W95Text("Apply") }
    }
}

@Composable
fun NetworkContent(vm: LauncherViewModel, close: () -> Unit) {
    // Refresh the shown address whenever the bridge is switched on or off.
    LaunchedEffect(vm.bridgeEnabled) { vm.refreshBridgeAddress() }
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.Top) {
        PixelIcon(Art.network, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        W95Text(
            "Let the Win95 desktop app on your PC arrange this launcher and change its colours and icons.",
            modifier = Modifier.weight(1f), maxLines = 5,
        )
    }
    Spacer(Modifier.height(6.dp))
    W95Checkbox(
        checked = vm.bridgeEnabled,
        label = "Allow my PC to connect",
        onCheckedChange = { vm.toggleBridge(it) },
    )
    if (vm.bridgeEnabled) {
        Spacer(Modifier.height(6.dp))
        Column(
            Modifier.fillMaxWidth().bevel(fill = W95.white).padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            W95Text("Open this in your PC's browser", fontSize = 12.sp, color = W95.shadow)
            val alias = vm.bridgeAlias
            // The port is the text after the last colon of bridgeAddress, or empty if there is
            // none; "host:8080", for example, gives "8080".
            val port = vm.bridgeAddress.substringAfterLast(':', "")
            // An address starting with "(" is a status message, not a URL.
            if (alias != null && !vm.bridgeAddress.startsWith("(")) {
                // With an alias, the alias URL is shown large, reusing the address's port, and the
                // raw address sits beneath it as a second way in.
                W95Text("http://$alias:$port", fontSize = 17.sp, bold = true, maxLines = 2)
                W95Text("or http://${vm.bridgeAddress}", fontSize = 13.sp, maxLines = 2)
            } else {
                // Without an alias, or when the address is a status message, one line shows either
                // the message as it is or the address as an http URL.
                W95Text(
                    if (vm.bridgeAddress.startsWith("(")) vm.bridgeAddress
                    else "http://${vm.bridgeAddress}",
                    fontSize = 17.sp, bold = true, maxLines = 2,
                )
            }
            Spacer(Modifier.height(8.dp))
            W95Text("(or type the address into the desktop app)", fontSize = 12.sp, color = W95.shadow, maxLines = 2)
            Spacer(Modifier.height(8.dp))
            W95Text("Pairing code", fontSize = 12.sp, color = W95.shadow)
            // The pairing code is shown large, for entering on the PC. The "New code" button below
            // calls regenerateToken to replace it.
            W95Text(vm.bridgeToken, fontSize = 22.sp, bold = true)
            Spacer(Modifier.height(8.dp))
            // Zero clients gets its own wording; any other count is printed before the "PC
            // connected." text.
            W95Text(
                if (vm.bridgeClients == 0) "No PC connected."
                else "${vm.bridgeClients} PC connected.",
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        W95Text("Name for this phone (optional; only you see it)", fontSize = 12.sp, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        // The typed name stays local until Set or the keyboard's done action calls setAlias. It is
        // seeded from vm.aliasName once, so recomposition does not overwrite typing. The ".local"
        // beside the field is fixed text and is not part of the value passed on.
        val name = remember { mutableStateOf(vm.aliasName) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            W95TextField(
                name.value, { name.value = it },
                modifier = Modifier.weight(1f),
                onDone = { vm.setAlias(name.value) },
            )
            Spacer(Modifier.width(4.dp))
            W95Text(".local")
            Spacer(Modifier.width(6.dp))
            W95Button({ vm.setAlias(name.value) }) { W95Text("Set") }
        }
        Spacer(Modifier.height(8.dp))
        W95Text(
            "Only use this on a network you trust. The " +
                "connection is not encrypted, so it turns itself off if " +
                "the phone changes network or no PC connects for 30 minutes.",
            fontSize = 12.sp, maxLines = 5,
        )
    }
    // The bridge error sits outside the enabled block, so it still shows after the bridge is
    // switched off or fails to start.
    vm.bridgeError?.let { error ->
        Spacer(Modifier.height(6.dp))
        W95Text(error, fontSize = 13.sp, color = Color(0xFFB00000), maxLines = 3)
    }
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // "New code" appears only while the bridge is on, since the pairing code is shown only
        // then.
        if (vm.bridgeEnabled) {
            W95Button({ vm.regenerateToken() }, minWidth = 100.dp) { W95Text("New code") }
        }
        W95Button(close, isDefault = true, minWidth = 76.dp) { W95Text("OK") }
    }
}
