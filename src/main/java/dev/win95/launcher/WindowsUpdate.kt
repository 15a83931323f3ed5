package dev.win95.launcher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Windows Update: checks the published version manifest, then downloads and installs
 * newer builds. The state is exposed to the Compose tree via `by`.
 */
class WindowsUpdate(private val vm: LauncherViewModel, private val ctx: Context) {
    private fun closeMenus() = vm.closeMenus()
    private fun openWindow(kind: WinKind) = vm.openWindow(kind)
    private fun message(caption: String, text: String, icon: MsgIcon = MsgIcon.Info) =
        vm.message(caption, text, icon)
    private fun start(intent: Intent, name: String) = vm.start(intent, name)
    private val viewModelScope get() = vm.viewModelScope
    private val windows get() = vm.windows
    /** Update server address; the "update_base_url" setting points it elsewhere. */
    private val baseUrl get() = ctx.getSharedPreferences("win95", Context.MODE_PRIVATE)
        .getString("update_base_url", null) ?: "https://updates.example"

    /** Latest version code published in the update manifest. */
    var latestVersionCode by mutableStateOf(0)
        private set

    /** null = no update UI, 0..100 = downloading, 101 = installing. */
    var updateProgress: Int? by mutableStateOf(null)
        private set

    /** Install as soon as the user grants the "install unknown apps" exemption. */
    private var installAfterPermission = false

    private var lastUpdateCheck = 0L
    private var declinedVersionCode = 0

    /** Check the published manifest. [manual] = always report the result;
     *  auto = at most once per 5 min and quiet unless a NEWER version exists. Dev builds skip
     *  auto-checks. */
    fun checkForUpdate(manual: Boolean = false) {
        // A check right after the unknown-apps permission was requested resumes that pending
        // install instead of querying the manifest. The flag is cleared first so the install runs
        // only once.
        if (installAfterPermission && Updater.allowed(ctx)) {
            installAfterPermission = false
            installUpdate()
            return
        }
        if (!manual && "0.1.61".endsWith("-dev")) return
        val now = System.currentTimeMillis()
        // Auto checks are throttled to one per 300,000 ms (5 × 60,000). The timestamp is stored
        // before the request, so a failed check also uses up the window.
        if (!manual && now - lastUpdateCheck < 5 * 60_000) return
        lastUpdateCheck = now
        if (manual) closeMenus()
        viewModelScope.launch {
            val remote = withContext(Dispatchers.IO) {
                try {
                    val conn = java.net.URL("$baseUrl/version.json")
                        .openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.useCaches = false
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    conn.inputStream.bufferedReader().use {
                        // A manifest without "versionCode" yields 0 and counts as up to date.
                        // Network or parse failures yield -1, which is reported only on manual
                        // checks.
                        org.json.JSONObject(it.readText()).optInt("versionCode", 0)
                    }
                } catch (e: Exception) { -1 }
            }
            when {
                // Only codes above 61 count as newer. A declined code suppresses automatic popups,
                // but manual checks still offer it.
                remote > 61 &&
                    (manual || remote > declinedVersionCode) -> {
                    latestVersionCode = remote
                    // Silent install happens only on automatic checks with no download or install
                    // already running.
                    if (!manual && updateProgress == null &&
                        Updater.canInstallSilently(ctx)
                    ) {
                        // Install in the background without showing the update window.
                        installUpdate(silent = true)
                    } else if (windows.none { it.kind == WinKind.Update }) {
                        openWindow(WinKind.Update)
                    }
                }
                manual && remote < 0 -> message(
                    "Windows Update",
                    "Could not reach the update server.\n\nCheck your connection and try again.",
                    MsgIcon.Warning
                )
                manual -> message(
                    "Windows Update",
                    "You have the latest version of Win95 Launcher (0.1.61).",
                    MsgIcon.Info
                )
            }
        }
    }

    /** Decline an update: close the window and suppress popups for this remote version
     *  (manual checks may still offer it). */
    fun declineUpdate() {
        declinedVersionCode = latestVersionCode
        windows.removeAll { it.kind == WinKind.Update }
    }

    /** Download the APK and hand it to the system installer. Unless [silent],
     *  the update window is closed once the install has been handed off. */
    fun installUpdate(silent: Boolean = false) {
        // Any non-null progress (0..100 or 101) means an install is already running, so repeated
        // taps are ignored.
        if (updateProgress != null) return
        if (!Updater.allowed(ctx)) {
            // The install is resumed by the next checkForUpdate call once the permission is
            // granted.
            installAfterPermission = true
            start(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")
                ),
                "Windows Update"
            )
            return
        }
        // Report install failures posted by the Updater.
        Updater.onError = { why ->
            viewModelScope.launch {
                updateProgress = null
                message("Windows Update", "The update could not be installed.\n\n$why", MsgIcon.Error)
            }
        }
        updateProgress = 0
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val apk = Updater.download(
                        ctx,
                        "$baseUrl/win95-launcher.apk"
                    ) { pct -> viewModelScope.launch { if (updateProgress in 0..100) updateProgress = pct } }
                    updateProgress = 101 // Installing…
                    Updater.install(ctx, apk)
                }
                if (!silent) {
                    windows.removeAll { it.kind == WinKind.Update }
                }
            } catch (e: Exception) {
                message(
                    "Windows Update",
                    "The update could not be downloaded.\n\n" + (e.message ?: e.javaClass.simpleName),
                    MsgIcon.Error
                )
            } finally {
                // This runs on success too, so the update UI always ends at null once the hand-off
                // returns.
                updateProgress = null
            }
        }
    }
}
