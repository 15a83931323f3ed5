package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * "New code" label; the literal is shown exactly as written, without translation.
 */
internal val settingsLambda10: @Composable BoxScope.() -> Unit = { W95Text("New code") }
