package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Wallpaper option label; it captures nothing, so one instance serves every caller.
 */
internal val settingsLambda2: @Composable BoxScope.() -> Unit = { W95Text("Use Windows 95 wallpaper") }
