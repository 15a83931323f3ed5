package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Another "OK" label; editing it affects only callers of this value.
 */
internal val settingsLambda6: @Composable BoxScope.() -> Unit = { W95Text("OK") }
