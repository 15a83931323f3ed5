package dev.win95.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The host's part under Robolectric: installed apps, shared storage, and the launcher's start. */
object Host {
    /** Package, label, and the default-app intent it answers (null for none). */
    val APPS = listOf(
        Triple("com.android.dialer", "Phone", IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel") }),
        Triple("com.android.messaging", "Messages", IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("smsto") }),
        Triple("org.mozilla.firefox", "Firefox", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") }),
        Triple("com.android.camera2", "Camera", IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE)),
        Triple("com.google.android.calculator", "Calculator", null),
        Triple("com.example.notepad", "Notepad", null),
    )

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    fun install(pkg: String, label: String, role: IntentFilter? = null) {
        val component = ComponentName(pkg, "$pkg.Main")
        val app = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label; enabled = true }
        val activity = ActivityInfo().apply {
            packageName = pkg; name = component.className; nonLocalizedLabel = label
            applicationInfo = app; exported = true; enabled = true
        }
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        pm.addOrUpdateActivity(activity)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        role?.let { pm.addIntentFilterForActivity(component, it.apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        val user = Process.myUserHandle()
        val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)
        val lai = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, ctx),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, internal),
        )
        shadowOf(ctx.getSystemService(LauncherApps::class.java)).addActivity(user, lai)
    }

    /**
     * What a new process of the app starts without: CrashLog installs again, and the view-model
     * factory, which keeps the first Application it saw in a static (each test has its own),
     * forgets it.
     */
    fun newProcess() {
        CrashLog::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Installs [APPS], gives shared storage, starts MainActivity and waits for the app list and,
     * when [placed], for the seeded shortcuts to take their cells.
     */
    fun start(placed: Boolean = true): Pair<MainActivity, LauncherViewModel> {
        APPS.forEach { (pkg, label, role) -> install(pkg, label, role) }
        ShadowEnvironment.addExternalDir("sdcard")
        newProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[LauncherViewModel::class.java]
        // The desktop places the seeded shortcuts once it is laid out with the app list.
        settle { UiDriver.frames(activity); vm.apps.isNotEmpty() && (!placed || vm.desktop.none { it.row == -2 }) }
        return activity to vm
    }

    /** Runs the main looper until [done] holds (work also runs on background dispatchers). */
    fun settle(timeoutMs: Long = 60_000, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            // Compose learns of state written outside composition through apply notifications, which
            // its global manager posts to the main looper; a post lost when an earlier test's looper
            // was cleared would stall it, so send them here too.
            Snapshot.sendApplyNotifications()
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS) // one frame
            if (done()) { ShadowLooper.idleMainLooper(); return }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        error("timed out waiting")
    }
}
