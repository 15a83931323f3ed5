package dev.win95.launcher

/** Lists the explorer folder, if there is one, and refreshes the Recycle Bin. */
suspend fun FilesController.refreshListings() {
    // A null explorerDir skips browsing, but the Recycle Bin refresh still runs.
    explorerDir?.let { browse(it) }
    refreshRecycleBin()
}
