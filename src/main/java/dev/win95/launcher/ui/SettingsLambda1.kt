package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * One shared button label instance, reused across recompositions rather than re-created.
 */
internal val settingsLambda1: @Composable BoxScope.() -> Unit = { W95Text("OK") }
