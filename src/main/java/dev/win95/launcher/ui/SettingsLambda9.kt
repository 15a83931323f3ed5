package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * "Set" label; the text is a fixed literal, not read from resources.
 */
internal val settingsLambda9: @Composable BoxScope.() -> Unit = { W95Text("Set") }
