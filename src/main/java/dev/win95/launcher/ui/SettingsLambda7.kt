package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * "Cancel" label; it holds no state, so every caller shares this instance.
 */
internal val settingsLambda7: @Composable BoxScope.() -> Unit = { W95Text("Cancel") }
