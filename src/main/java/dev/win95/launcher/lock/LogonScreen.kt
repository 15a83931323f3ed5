/*
 * Draws the lock screen's only dialog: a key icon, a prompt and an OK button in a Windows 95 style
 * window. It keeps no state of its own, and every way out of the dialog goes through its one
 * callback.
 */
package dev.win95.launcher.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.win95.launcher.ui.Art
import dev.win95.launcher.ui.PixelIcon
import dev.win95.launcher.ui.W95Button
import dev.win95.launcher.ui.W95Text
import dev.win95.launcher.ui.W95Window

/**
 * The "Welcome to Windows" logon box, centred above where the sky's flag starts. With
 * [hasWallpaper] the window's cached sky shows through; otherwise it sits on the classic teal.
 * OK and the close button both call [onUnlock], which hands over to Android's own PIN or
 * fingerprint.
 */
@Composable
fun LogonScreen(hasWallpaper: Boolean, onUnlock: () -> Unit) {
    // With no wallpaper the screen is filled teal; with one, this box adds no background, so
    // whatever is drawn behind it shows.
    Box(Modifier.fillMaxSize().then(if (hasWallpaper) Modifier else Modifier.background(Color(0xFF008080)))) {
        // This box spans the full width but only the FLAG_TOP fraction of the height, so Center
        // places the dialog in the middle of that top band, not of the screen.
        Box(
            Modifier.fillMaxWidth().fillMaxHeight(LockWallpaper.FLAG_TOP),
            contentAlignment = Alignment.Center,
        ) {
            // Minimize and title drag get empty handlers, so those gestures do nothing on this
            // dialog.
            W95Window(
                title = "Welcome to Windows",
                icon = Art.logonKey,
                active = true,
                onClose = onUnlock,
                onMinimize = {},
                onTitleDrag = {},
                modifier = Modifier.padding(16.dp).widthIn(max = 360.dp),
            ) {
                // Top alignment keeps the icon level with the first line when the prompt wraps to
                // up to three lines.
                Row(verticalAlignment = Alignment.Top) {
                    PixelIcon(Art.logonKey, size = 40.dp)
                    Spacer(Modifier.width(12.dp))
                    W95Text(
                        "Press OK to log on with your PIN or fingerprint.",
                        Modifier.weight(1f), fontSize = 13.sp, maxLines = 3,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // OK is the default button, and the Box's CenterEnd puts it at the right edge.
                    W95Button(onUnlock, isDefault = true, content = LockActivityButtonContent)
                }
            }
        }
    }
}
