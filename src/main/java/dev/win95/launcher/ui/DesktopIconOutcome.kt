/*
 * Classifies a held pointer by writing a code into outcome: 1 when it lifts, 2 when it leaves the
 * event or strays past touch slop. Otherwise the loop runs until it is cancelled.
 */
package dev.win95.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.awaitIconOutcome(
    down: PointerInputChange,
    outcome: Ref.IntRef,
) {
    while (true) {
        val ev = awaitPointerEvent()
        val change = ev.changes.firstOrNull { it.id == down.id } ?: run {
            outcome.element = 2
            return
        }
        if (change.changedToUpIgnoreConsumed()) {
            change.consume()
            outcome.element = 1
            return
        }
        // The distance is measured from the down point and is not summed, so drifting back stays
        // within slop.
        val moved = (change.position - down.position).getDistance()
        if (moved > viewConfiguration.touchSlop) {
            outcome.element = 2
            return
        }
    }
}
