package dev.win95.launcher.ui

/** Battery percent + charging flag. */
internal data class BatteryInfo(val percent: Int, val charging: Boolean)
