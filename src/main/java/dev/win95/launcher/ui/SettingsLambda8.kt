package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * "Apply" label; it captures no variables, so recomposition reuses the same instance.
 */
internal val settingsLambda8: @Composable BoxScope.() -> Unit = { W95Text("Apply") }
