package dev.win95.launcher.lock

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import dev.win95.launcher.ui.W95Text

/** Content of a button on the logon screen: its text label. */
val LockActivityButtonContent: @Composable BoxScope.() -> Unit = {
    W95Text("")
}
