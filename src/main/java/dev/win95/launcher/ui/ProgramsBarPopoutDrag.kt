/*
 * Hides the programs bar on a horizontal drag by summing drag deltas since the gesture began and
 * clearing the view model's shown flag once the sum passes the threshold toward the docked edge.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.win95.launcher.LauncherViewModel

internal suspend fun PointerInputScope.detectProgramsBarDrag(
    fromRight: Boolean,
    hideThreshold: Float,
    vm: LauncherViewModel,
) {
    // This is reset at each drag start, so only the current gesture counts. For example, with a
    // threshold of 40, deltas of 25 then 20 on a right-docked bar sum to 45 and hide it.
    var totalDrag = 0f
    detectHorizontalDragGestures(
        onDragStart = { totalDrag = 0f },
        onHorizontalDrag = { change, dragAmount ->
            totalDrag += dragAmount
            // Right-docked bar hides via dragging right (positive dx),
            // left-docked hides via dragging left (negative dx).
            val shouldHide = if (fromRight) {
                totalDrag > hideThreshold
            } else {
                totalDrag < -hideThreshold
            }
            if (shouldHide) {
                vm.programsBarShown = false
            }
        },
    )
}
