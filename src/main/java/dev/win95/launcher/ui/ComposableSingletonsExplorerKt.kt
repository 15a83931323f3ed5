package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Lambda caches for Explorer.kt's W95Button content. */
internal object ComposableSingletonsExplorerKt {
    /**
     * Each val is built once when the object loads and then reused, so callers get the same lambda
     * instance every time. Labels that repeat are still separate vals, and editing one leaves its
     * twins unchanged.
     */
    internal val `lambda-1`: @Composable (BoxScope.() -> Unit) = {
        W95Text("Allow")
    }
    internal val `lambda-2`: @Composable (BoxScope.() -> Unit) = {
        PixelIcon(Art.folder, 20.dp)
    }
    internal val `lambda-3`: @Composable (BoxScope.() -> Unit) = {
        W95Text("OK")
    }
    internal val `lambda-4`: @Composable (BoxScope.() -> Unit) = {
        W95Text("Cancel")
    }
    internal val `lambda-5`: @Composable (BoxScope.() -> Unit) = {
        W95Text("Yes")
    }
    internal val `lambda-6`: @Composable (BoxScope.() -> Unit) = {
        W95Text("No")
    }
    internal val `lambda-7`: @Composable (BoxScope.() -> Unit) = {
        W95Text("Yes")
    }
    internal val `lambda-8`: @Composable (BoxScope.() -> Unit) = {
        W95Text("No")
    }
    internal val `lambda-9`: @Composable (BoxScope.() -> Unit) = {
        W95Text("OK")
    }
}
