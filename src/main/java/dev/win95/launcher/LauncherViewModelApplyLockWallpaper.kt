package dev.win95.launcher

import dev.win95.launcher.lock.LockWallpaper

/** Applies the lock-screen wallpaper. */
suspend fun LauncherViewModel.applyLockWallpaper() {
    // Being suspend, this must be called from a coroutine or another suspend function.
    LockWallpaper.apply(ctx)
}
