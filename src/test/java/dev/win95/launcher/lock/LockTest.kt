/*
 * Checks the lock-screen feature under Robolectric by clicking through the launcher's UI with
 * UiDriver and looking at what the shadowed Application started. One test turns the feature on
 * through the overlay permission. It then has LockService answer screen-off and checks that
 * LockActivity finishes once the keyguard unlocks. The other applies the sky picture as lock
 * wallpaper. Started activities and services come from queues on the shadow Application, so the
 * helpers drain or search them before each check.
 */
package dev.win95.launcher.lock

import android.app.Application
import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import dev.win95.launcher.Host
import dev.win95.launcher.MainActivity
import dev.win95.launcher.UiDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LockTest {
    /**
     * Read on each access rather than once at construction.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    // Start > Settings > Lock Screen...
    private fun openLockScreen(a: MainActivity) = listOf("Start", "Settings", "Lock Screen...").forEach { UiDriver.click(a, it) }

    /**
     * Takes started-service intents off the queue until one targets LockService, dropping the
     * others; returns null once the queue is empty.
     */
    private fun startedLockService(): Intent? {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return null
            if (i.component?.className == LockService::class.java.name) return i
        }
    }

    /**
     * Empties the started-activity queue so the next check sees only activities started after this
     * point.
     */
    private fun drainActivities() { while (shadowOf(app).nextStartedActivity != null) Unit }

    @Test
    fun switchOnViaOverlayGrantThenLogonOnScreenOffAndOkUnlocks() {
        val (a, vm) = Host.start()
        openLockScreen(a)
        drainActivities()
        UiDriver.click(a, "Show \"Welcome to Windows\" when the phone wakes")
        // Without overlay permission the switch opens the system permission screen and leaves the
        // feature off.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertFalse(vm.lockScreenOn)

        ShadowSettings.setCanDrawOverlays(true)
        // Back from the permission screen.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnResume(a) }
        assertTrue(vm.lockScreenOn)
        val service = startedLockService()!!

        // The running service answers screen-off with the logon screen, but not during a call.
        Robolectric.buildService(LockService::class.java, service).create().startCommand(0, 1)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.mode = AudioManager.MODE_IN_CALL
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idling delivers the broadcast before the activity queue is checked.
        ShadowLooper.idleMainLooper()
        // In a call, nothing is started.
        assertNull(shadowOf(app).nextStartedActivity)
        audio.mode = AudioManager.MODE_NORMAL
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        val logon = shadowOf(app).nextStartedActivity
        assertEquals(LockActivity::class.java.name, logon.component?.className)

        // OK asks Android to dismiss the keyguard; the activity goes once the PIN is accepted.
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        val lock = Robolectric.buildActivity(LockActivity::class.java, logon).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(UiDriver.texts(lock).contains("Welcome to Windows"))
        UiDriver.click(lock, UiDriver.node(lock, "").parent!!) // OK: its label is the button's hidden text
        // The keyguard is still locked, so the activity stays open after OK.
        assertFalse(lock.isFinishing)
        keyguard.setKeyguardLocked(false)
        // Unlocking the keyguard alone finishes the activity, with no further click.
        assertTrue(lock.isFinishing)
    }

    @Test
    fun applySkySetsLockWallpaperAndCache() {
        val (a, vm) = Host.start()
        openLockScreen(a)
        UiDriver.click(a, "Apply Windows 95 sky")
        // Lets the drawing finish: settle runs until the status no longer reads as drawing.
        Host.settle(30_000) { vm.lockWallpaperStatus != "Drawing the wallpaper..." }
        assertEquals("Done. Lock your phone to see it.", vm.lockWallpaperStatus)
        // The lock slot of the shadow WallpaperManager holds a bitmap, and a PNG copy is kept in
        // the app's files directory.
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK) != null)
        assertTrue(File(app.filesDir, "lock_sky.png").exists())
    }
}
