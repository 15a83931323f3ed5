/*
 * Converts the desktop's measured geometry to plain dp floats for the view model's reportLayout.
 * padX and cellHpx arrive in pixels and go through density, while the other Dp values are
 * unwrapped directly.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import dev.win95.launcher.LauncherViewModel

internal fun reportDesktopLayout(
    vm: LauncherViewModel,
    scope: BoxWithConstraintsScope,
    topPad: Dp,
    navBottom: Dp,
    density: Density,
    cellW: Dp,
    cols: Int,
    rows: Int,
    padX: Float,
    cellHpx: Float,
) {
    vm.reportLayout(
        scope.maxWidth.value, scope.maxHeight.value,
        topPad.value, navBottom.value,
        with(density) { padX.toDp() }.value, cellW.value,
        with(density) { cellHpx.toDp() }.value,
        cols, rows,
    )
}
