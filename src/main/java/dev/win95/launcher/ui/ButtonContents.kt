package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** W95Button contents shared by Explorer.kt and the dialogs in Windows.kt. */
internal object ButtonContents {
    /**
     * Each val is built once when the object loads and then reused. Labels that repeat are still
     * separate vals, and editing one leaves its twins unchanged.
     */
    internal val allowLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("Allow")
    }
    internal val upFolderIcon: @Composable (BoxScope.() -> Unit) = {
        PixelIcon(Art.folder, 20.dp)
    }
    internal val okLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("OK")
    }
    internal val cancelLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("Cancel")
    }
    internal val yesLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("Yes")
    }
    internal val noLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("No")
    }
    internal val otherYesLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("Yes")
    }
    internal val otherNoLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("No")
    }
    internal val otherOkLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("OK")
    }
}
