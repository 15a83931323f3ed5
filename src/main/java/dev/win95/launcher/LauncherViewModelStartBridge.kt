package dev.win95.launcher

/** Lists the explorer folder, if there is one, and refreshes the Recycle Bin. */
suspend fun LauncherViewModel.startBridge() {
    // A null explorerDir skips browsing, but the Recycle Bin refresh still runs.
    files.explorerDir?.let { files.browse(it) }
    files.refreshRecycleBin()
}
