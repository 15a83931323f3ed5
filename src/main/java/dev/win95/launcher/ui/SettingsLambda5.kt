package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * "Later" label; as a top-level val it is built once, not per call.
 */
internal val settingsLambda5: @Composable BoxScope.() -> Unit = { W95Text("Later") }
