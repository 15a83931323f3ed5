package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * "OK" label matching settingsLambdas 1, 3 and 6; each one changes independently.
 */
internal val settingsLambda11: @Composable BoxScope.() -> Unit = { W95Text("OK") }
