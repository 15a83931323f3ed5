package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Same "OK" text as settingsLambda1, but a separate value that changes independently.
 */
internal val settingsLambda3: @Composable BoxScope.() -> Unit = { W95Text("OK") }
