/*
 * Runs the app's updater against a local HTTP server on a loopback port: version checks, download
 * into a PackageInstaller session, the install-permission request, installer status broadcasts and
 * declines. Each test calls start, which begins a new process, points the update_base_url
 * preference at the server, sets the install permission and installer of record, and builds
 * MainActivity; per the test comments, the automatic check runs on resume. The server sends the
 * APK for its path and the version text for any other path. It writes half of each body, waits on
 * hold, then writes the rest, so a test can watch progress mid-download. KeptSession captures the
 * bytes written to an install session so they can be compared with the served APK.
 */
package dev.win95.launcher

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Installs KeptSession in place of Robolectric's session shadow for every test here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateTest.KeptSession::class])
class UpdateTest {
    /** Robolectric's session drops what is written to it; this one keeps it. */
    @Implements(PackageInstaller.Session::class)
    class KeptSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * Every write, whatever its name, offset or length, goes to the one shared buffer.
         */
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written
        /**
         * Shared by all sessions and tests, so stop() resets it after each test.
         */
        companion object { val written = ByteArrayOutputStream() }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    // The stand-in server's files, served on loopback; the APK body pauses halfway while [hold] is up.
    private val stub = File("stubs/update-server")
    /**
     * Read from the test's working directory; the version text can be replaced per test.
     */
    private val apk = File(stub, "win95-launcher.apk").readBytes()
    /**
     * Volatile, because the server thread reads these while the test thread replaces them.
     */
    @Volatile private var version = File(stub, "version.json").readText()
    /**
     * A count of zero makes await return at once, so by default bodies are sent without a pause.
     */
    @Volatile private var hold = CountDownLatch(0)
    private val hits = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port; start() reads it back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/win95-launcher.apk") apk else version.toByteArray()
            hits.incrementAndGet()
            // The full length is declared before the first half is written, so the client sees a
            // partial body, not a short one.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use {
                it.write(body, 0, body.size / 2); it.flush()
                // Waits up to 10 seconds for countDown; after that the rest is written anyway.
                hold.await(10, TimeUnit.SECONDS)
                it.write(body, body.size / 2, body.size - body.size / 2)
            }
        }
        start()
    }

    @After
    fun stop() {
        // runCatching lets teardown continue if stopping fails, for example after a test has
        // already stopped the server itself.
        runCatching { server.stop(0) }
        KeptSession.written.reset()
    }

    /**
     * The default installer of record is the Play Store package; the last test passes this app's
     * own package instead.
     */
    private fun start(allowed: Boolean, installer: String = "com.android.vending"): Pair<ActivityController<MainActivity>, LauncherViewModel> {
        Host.newProcess()
        app.getSharedPreferences("win95", Context.MODE_PRIVATE).edit()
            .putString("update_base_url", "http://127.0.0.1:${server.address.port}").commit()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)
        // Adds an external storage dir, which the download needs before it is written into a
        // session.
        ShadowEnvironment.addExternalDir("sdcard")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        return c to ViewModelProvider(c.get())[LauncherViewModel::class.java]
    }

    /**
     * Polls against the real clock for up to 10 seconds, idling the main looper each round so
     * results posted from background threads are applied before what() is tested.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (what()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun LauncherViewModel.offered() = windows.any { it.kind == WinKind.Update }
    private fun LauncherViewModel.texts() = windows.mapNotNull { (it.kind as? WinKind.Message)?.text }
    private fun sessions() = app.packageManager.packageInstaller.allSessions
    /**
     * Drains every recorded activity start; a second call returns only starts made since.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun manualCheckSaysLatestOrUnreachable() {
        // A served versionCode of 61 leads to the "latest version" message, so it is not newer
        // than the running build.
        version = """{"versionCode": 61}"""
        val (_, vm) = start(allowed = true)
        vm.update.checkForUpdate(true)
        until { vm.texts().isNotEmpty() }
        assertTrue(vm.texts().single().startsWith("You have the latest version"))
        assertFalse(vm.offered())

        // With the server down, the next manual check adds a second message saying the server
        // could not be reached.
        server.stop(0)
        vm.update.checkForUpdate(true)
        until { vm.texts().size == 2 }
        assertTrue(vm.texts().last().startsWith("Could not reach the update server"))
    }

    @Test
    fun yesDownloadsWithProgressIntoInstallSession() {
        val (_, vm) = start(allowed = true)
        until { vm.offered() } // the automatic check on resume
        // 62 comes from the version.json file served by default.
        assertEquals(62, vm.update.latestVersionCode)
        // Armed before the install, so the body stops at half and a progress value between 1 and
        // 99 can be seen.
        hold = CountDownLatch(1)
        vm.update.installUpdate()
        until { vm.update.updateProgress in 1..99 }
        hold.countDown()
        until { vm.update.updateProgress == null }
        assertArrayEquals(apk, KeptSession.written.toByteArray())
        assertEquals(app.packageName, sessions().single().appPackageName)
        assertFalse(vm.offered())
        assertTrue(vm.texts().isEmpty())

        // The installer's answers: confirmation needed, then a failure.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // An explicit broadcast to StatusReceiver: a pending user action makes it start the
        // confirmation intent it carries.
        app.sendBroadcast(Intent(app, Updater.StatusReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        ShadowLooper.idleMainLooper()
        assertTrue(started().any { it.action == confirm.action })
        // A failure status makes it show the installer's message under a fixed first line.
        app.sendBroadcast(Intent(app, Updater.StatusReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Conflicting package"))
        until { vm.texts().isNotEmpty() }
        assertEquals("The update could not be installed.\n\nConflicting package", vm.texts().single())
    }

    @Test
    fun noDeclinesUntilAskedAgain() {
        val (c, vm) = start(allowed = true)
        until { vm.offered() }
        vm.update.declineUpdate()
        assertFalse(vm.offered())
        // Five minutes on (the throttle reads the real clock), the automatic check stays quiet.
        WindowsUpdate::class.java.getDeclaredField("lastUpdateCheck").apply { isAccessible = true }
            .setLong(vm.update, 0L)
        // Counted just before the resume, so the wait below is for the resume's own request.
        val before = hits.get()
        c.pause().resume()
        until { hits.get() > before }
        // Twenty extra rounds give a response time to arrive and post an offer; none may appear.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertFalse(vm.offered())
        // A manual check offers the update again despite the decline.
        vm.update.checkForUpdate(true)
        until { vm.offered() }
    }

    @Test
    fun withoutPermissionYesAsksThenResumes() {
        val (c, vm) = start(allowed = false)
        until { vm.offered() }
        vm.update.installUpdate()
        // Without permission, Yes opens the unknown-sources screen for this package and opens no
        // session.
        val ask = started().single { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("package:${app.packageName}", ask.dataString)
        assertTrue(sessions().isEmpty())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The resume with permission now granted starts the download by itself, with no second
        // Yes.
        c.pause().resume() // back from the permission screen
        until { sessions().size == 1 && vm.update.updateProgress == null }
        assertFalse(vm.offered())
    }

    @Test
    fun installerOfRecordUpdatesSilently() {
        // When this app is its own installer of record, the automatic check installs with no offer
        // window.
        val (_, vm) = start(allowed = true, installer = app.packageName)
        until { sessions().size == 1 && vm.update.updateProgress == null }
        assertFalse(vm.offered())
        assertArrayEquals(apk, KeptSession.written.toByteArray())
    }
}
