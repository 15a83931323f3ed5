package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// Button labels for the Settings windows: Icons, Lock Screen, Windows Update, Display, Network.

/**
 * One shared button label instance, reused across recompositions rather than re-created.
 */
internal val iconsOkLabel: @Composable BoxScope.() -> Unit = { W95Text("OK") }

/**
 * Wallpaper option label; it captures nothing, so one instance serves every caller.
 */
internal val lockWallpaperLabel: @Composable BoxScope.() -> Unit = { W95Text("Use Windows 95 wallpaper") }

/**
 * Same "OK" text as iconsOkLabel, but a separate value that changes independently.
 */
internal val lockScreenOkLabel: @Composable BoxScope.() -> Unit = { W95Text("OK") }

/**
 * "Update" label; the BoxScope receiver lets it be passed as Box content.
 */
internal val updateNowLabel: @Composable BoxScope.() -> Unit = { W95Text("Update") }

/**
 * "Later" label; as a top-level val it is built once, not per call.
 */
internal val updateLaterLabel: @Composable BoxScope.() -> Unit = { W95Text("Later") }

/**
 * Another "OK" label; editing it affects only callers of this value.
 */
internal val displayOkLabel: @Composable BoxScope.() -> Unit = { W95Text("OK") }

/**
 * "Cancel" label; it holds no state, so every caller shares this instance.
 */
internal val displayCancelLabel: @Composable BoxScope.() -> Unit = { W95Text("Cancel") }

/**
 * "Apply" label; it captures no variables, so recomposition reuses the same instance.
 */
internal val displayApplyLabel: @Composable BoxScope.() -> Unit = { W95Text("Apply") }

/**
 * "Set" label; the text is a fixed literal, not read from resources.
 */
internal val networkSetLabel: @Composable BoxScope.() -> Unit = { W95Text("Set") }

/**
 * "New code" label; the literal is shown exactly as written, without translation.
 */
internal val networkNewCodeLabel: @Composable BoxScope.() -> Unit = { W95Text("New code") }

/**
 * "OK" label matching iconsOkLabel, lockScreenOkLabel and displayOkLabel; each one changes
 * independently.
 */
internal val networkOkLabel: @Composable BoxScope.() -> Unit = { W95Text("OK") }
