package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * "Update" label; the BoxScope receiver lets it be passed as Box content.
 */
internal val settingsLambda4: @Composable BoxScope.() -> Unit = { W95Text("Update") }
