package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Lambda cache for RecycleBinWindow content lambda-1 ("Allow" button label). */
internal object ComposableSingletonsRecycleBinWindowKt1 {
    /**
     * This is a separate instance from Explorer's "Allow" lambda, and changing one does not change
     * the other.
     */
    internal val `lambda-1`: @Composable (BoxScope.() -> Unit) = {
        W95Text("Allow")
    }
}
