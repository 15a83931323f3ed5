package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Lambda cache for RecycleBinWindow content lambda-3 ("Empty Recycle Bin" button label). */
internal object ComposableSingletonsRecycleBinWindowKt3 {
    /**
     * Uses 13 sp, the same size as the empty-state message in lambda-2.
     */
    internal val `lambda-3`: @Composable (BoxScope.() -> Unit) = {
        W95Text("Empty Recycle Bin", fontSize = 13.sp)
    }
}
