package dev.win95.launcher

import android.content.Context
import java.io.File

/**
 * Catches any uncaught exception and writes its stack to a file before handing
 * it on to the previous handler. A crash during startup turns on safe mode for
 * the next launch; the saved message can be taken once for display.
 */
internal object CrashLog {
    private const val FILE = "last_crash.txt"
    @Volatile private var installed = false
    var safeMode = false; private set
    @Volatile private var startedAt = 0L
    private const val STARTUP_MS = 15_000L

    fun install(ctx: Context) {
        if (installed) return
        installed = true
        startedAt = System.currentTimeMillis()
        val appCtx = ctx.applicationContext
        val file = File(appCtx.filesDir, FILE)
        // Safe mode only when the saved crash happened within the startup window of its launch.
        safeMode = file.exists() && file.readText().startsWith("startup")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // Crashes within 15 seconds of install count as startup ones.
                val phase = if (System.currentTimeMillis() - startedAt < STARTUP_MS) "startup" else "running"
                file.writeText("$phase\nVersion 0.1.61\n${e.stackTraceToString().take(6000)}")
            } catch (_: Throwable) {}
            previous?.uncaughtException(t, e)
        }
    }

    fun take(ctx: Context): String? {
        val f = File(ctx.applicationContext.filesDir, FILE)
        if (!f.exists()) return null
        // Drops the phase line. Deleting shows the message once and clears safe mode for later
        // launches.
        return f.readText().substringAfter('\n').also { f.delete() }
    }
}
