package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Empty body: when passed as Box content, it draws nothing inside the box.
 */
internal val recycleBinLambda1: @Composable BoxScope.() -> Unit = { }
