/*
 * Recognizes a press on a desktop icon as a select, an open, or a long-press drag. The icon is
 * selected on touch-down, then awaitIconOutcome classifies the press until the long-press timeout,
 * and the integer code it leaves decides what follows.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.awaitIconGesture(
    onSelect: State<() -> Unit>,
    onOpen: State<() -> Unit>,
    onLongStart: State<() -> Unit>,
    onLongEnd: State<(Offset) -> Unit>,
    onLongDrag: State<(Offset) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onSelect.value()

    // This stays 0 if the timeout expires first, and 0 is what starts a drag.
    val outcome = Ref.IntRef()
    withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        awaitIconOutcome(down, outcome)
    }

    when (outcome.element) {
        0 -> { // becomes icon drag
            onLongStart.value()
            var accum = Offset.Zero
            drag(down.id) { change ->
                val delta = change.positionChange()
                accum += delta
                change.consume()
                onLongDrag.value(delta)
            }
            // Receives the summed movement: deltas (3,0) and (2,4) give (5,4).
            onLongEnd.value(accum)
        }
        1 -> onOpen.value()
        else -> {} // slid off — cancelled
    }
}
