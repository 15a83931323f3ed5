/*
 * Marks a press as active while the finger is down and clears it on release or cancel, so an icon
 * cell can draw its pressed look.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class IconCellPressGesture(private val pressed: MutableState<Boolean>) :
    suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        pressed.value = true
        // The flag resets whether this returns true (released) or false (cancelled).
        scope.tryAwaitRelease()
        pressed.value = false
    }
}
