package dev.win95.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.Win

// Waits for the first pointer down, even if it was already consumed,
// and then raises this window to the front.
suspend fun AwaitPointerEventScope.bringToFrontOnPress(vm: LauncherViewModel, win: Win) {
    awaitFirstDown(requireUnconsumed = false)
    // This handles a single press and returns, so the caller must call it again for the next
    // press.
    vm.bringToFront(win.id)
}
