package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Empty Box content like recycleBinLambda1, but a distinct value with its own callers.
 */
internal val recycleBinLambda3: @Composable BoxScope.() -> Unit = { }
