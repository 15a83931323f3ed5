package dev.win95.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * LazyItemScope receiver makes this lazy-list item content; the empty body emits no UI.
 */
internal val recycleBinLambda2: @Composable LazyItemScope.() -> Unit = { }
