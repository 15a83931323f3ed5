package dev.win95.launcher.bridge

import android.graphics.Bitmap

/**
 * One launchable thing the PC can see.
 */
class BridgeItem(val id: String, val label: String, val icon: Bitmap, val kind: String)
