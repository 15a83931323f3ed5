/*
 * Drives the launcher's bridge end to end over a real loopback socket under Robolectric.
 * startBridge grants storage access, starts the host and switches the bridge on at a port it has
 * found free. Client then opens a WebSocket and queues each complete text message, while get sends
 * plain HTTP requests. The server's effects on vm land through main-thread posts, so every wait
 * goes through waitFor, which idles the main looper between polls. One test walks through pairing,
 * launching, config, lockout, a new code and shutdown; the other drives the shared-storage file
 * commands.
 */
package dev.win95.launcher.bridge

import android.Manifest
import android.os.Environment
import android.util.Base64
import dev.win95.launcher.Host
import dev.win95.launcher.LauncherViewModel
import dev.win95.launcher.RecycleBin
import dev.win95.launcher.WinKind
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BridgeTest {
    /**
     * Set by startBridge, which each test must call before Client, hello or get, since those read
     * port and the assertions read vm.
     */
    private lateinit var vm: LauncherViewModel
    private var port = 0

    /** Starts the app and switches the bridge on; it takes the first free port from 8095. */
    private fun startBridge() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        vm = Host.start(placed = false).second
        // Tries ports from Bridge.DEFAULT_PORT up to five above it and keeps the first one a
        // ServerSocket can bind and release; first throws NoSuchElementException if all six are
        // taken.
        port = (Bridge.DEFAULT_PORT..Bridge.DEFAULT_PORT + 5).first { runCatching { ServerSocket(it).close() }.isSuccess }
        vm.toggleBridge(true)
        assertTrue(vm.bridgeEnabled)
    }

    /** Runs main-thread posts until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Ten-second wall-clock deadline; fail throws, so the loop ends either with done true or
        // with an AssertionError.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            // Runs queued main-thread work so the bridge's posted updates can land, and the short
            // sleep gives the network threads time between rounds.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * Inner so the socket built in its initializer can read the test's port; construction blocks
     * up to five seconds for the handshake.
     */
    private inner class Client : WebSocket.Listener {
        val inbox = LinkedBlockingQueue<String>()
        /**
         * Collects the fragments of one message; only the fragment with last set completes it.
         */
        private val part = StringBuilder()
        val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:$port/"), this).get(5, SECONDS)

        override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            part.append(data)
            // Queues the joined message and clears the buffer for the next one.
            if (last) inbox.add(part.toString()).also { part.setLength(0) }
            // Each request(1) allows one more delivery to this listener; without it no later
            // messages would arrive.
            w.request(1)
            return null
        }
        override fun onClose(w: WebSocket, code: Int, reason: String): CompletionStage<*>? {
            // A normal close and an error (below) both queue the same marker, so next reports
            // either one as type closed.
            inbox.add(CLOSED)
            return null
        }
        override fun onError(w: WebSocket, error: Throwable) {
            inbox.add(CLOSED)
        }

        /**
         * Turns the pairs into one JSON object, sends it as a single final text frame and waits up
         * to five seconds for the send.
         */
        fun send(vararg o: Pair<String, Any>) = ws.sendText(JSONObject(mapOf(*o)).toString(), true).get(5, SECONDS)

        /** The next frame's JSON, or {"type":"closed"} once the server has dropped us. */
        fun next(): JSONObject {
            var s: String? = null
            // Polls in 10 ms slices inside waitFor so the main looper keeps running while waiting;
            // also captures the polled text.
            waitFor { inbox.poll(10, MILLISECONDS).also { s = it } != null }
            return JSONObject(s!!)
        }
        /** Skips broadcasts until a frame whose type starts with [type]. */
        fun next(type: String): JSONObject {
            // Prefix match, so "fs." accepts any file reply and "closed" matches the close marker;
            // other frames are dropped until the timeout in next fails.
            while (true) next().let { if (it.getString("type").startsWith(type)) return it }
        }
    }

    /**
     * Opens a new connection and at once sends the pairing frame with the given code; replies are
     * read later through next.
     */
    private fun hello(code: String) = Client().apply { send("type" to "hello", "token" to code) }

    /**
     * Uses a new HTTP/1.1 client for each call and returns the body as a string.
     */
    private fun get(path: String): HttpResponse<String> = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
        .send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun pagePairingLaunchConfigLockoutNewCodeAndOff() {
        startBridge()
        get("/").let { assertEquals(200, it.statusCode()); assertTrue(it.body().contains("app.js")) }
        // A path outside the served page gets 404.
        assertEquals(404, get("/secret.txt").statusCode())

        // A wrong code gets an error message frame and then the server closes the socket, which
        // shows up as the closed marker.
        hello("WRONG-CODE").let {
            assertEquals("Wrong pairing code.", it.next().getString("message"))
            assertEquals("closed", it.next().getString("type"))
        }
        // The code is compared without case or separators.
        val c = hello(vm.bridgeToken.lowercase().replace("-", ""))
        assertEquals("welcome", c.next().getString("type"))
        // After welcome, the item list and then the config arrive; next(type) skips any other
        // broadcasts in between.
        assertTrue(c.next("items").getJSONArray("items").toString().contains("sys:computer"))
        assertTrue(c.next("config").getJSONObject("config").has("theme"))
        // The client count changes on the main thread, so it is waited for rather than checked
        // once.
        waitFor { vm.bridgeClients == 1 }

        c.send("type" to "launch", "id" to "sys:computer")
        waitFor { vm.windows.any { it.kind == WinKind.MyComputer } }
        c.send("type" to "setConfig", "config" to JSONObject(
            """{"theme":{"wallpaper":"#FF0000"},"labels":{"sys:bin":"Trash"}}"""))
        // "#FF0000" is stored as the opaque ARGB int 0xFFFF0000, and the label for sys:bin becomes
        // Trash.
        waitFor { vm.theme.wallpaper == 0xFFFF0000.toInt() && vm.labels["sys:bin"] == "Trash" }
        // The paired client is sent the updated config back as a new config frame.
        assertEquals("Trash", c.next("config").getJSONObject("config").getJSONObject("labels").getString("sys:bin"))

        // Five wrong codes from one address lock it out: then even the right code is refused.
        repeat(5) { hello("AAAA-AAAA").next("closed") }
        assertEquals("Too many wrong codes. Wait a minute.", hello(vm.bridgeToken).next().getString("message"))

        // New code drops the paired browser.
        vm.regenerateToken()
        // The earlier pairing is closed by the server.
        c.next("closed")
        waitFor { vm.bridgeClients == 0 }

        vm.toggleBridge(false)
        // After switching off, a connect must be refused; a successful connect fails the test.
        try {
            Socket("127.0.0.1", port).close()
            fail("port still open")
        } catch (_: ConnectException) {
        }
    }

    @Test
    fun filePanelUnderSharedStorage() {
        startBridge()
        val root = Environment.getExternalStorageDirectory()
        // Pairs and skips ahead to the config frame, so later next calls see only replies to file
        // commands.
        val c = hello(vm.bridgeToken).also { it.next("config") }
        // Sends one command and returns the next frame whose type starts with "fs.", which is its
        // reply.
        fun fs(vararg o: Pair<String, Any>) = c.send(*o).let { c.next("fs.") }

        // Two chunks: the first (256 KiB, ~350 KB of base64) sent as two fragments.
        val bytes = ByteArray(300_000) { (it * 31).toByte() }
        val first = Base64.encodeToString(bytes, 0, FileTransfer.CHUNK, Base64.NO_WRAP)
        val text = JSONObject(mapOf("type" to "fs.write", "path" to "a.bin", "offset" to 0, "data" to first, "last" to false)).toString()
        // Splits the JSON text at 1000 characters into a non-final and a final frame, so the
        // server must join the fragments before parsing.
        c.ws.sendText(text.substring(0, 1000), false).get(5, SECONDS)
        c.ws.sendText(text.substring(1000), true).get(5, SECONDS)
        // The reply's offset is where the next chunk starts, equal to the bytes written so far.
        assertEquals(FileTransfer.CHUNK, c.next("fs.").getInt("offset"))
        val rest = Base64.encodeToString(bytes, FileTransfer.CHUNK, bytes.size - FileTransfer.CHUNK, Base64.NO_WRAP)
        // last set to true ends the upload, and the reply names the written path.
        val ok = fs("type" to "fs.write", "path" to "a.bin", "offset" to FileTransfer.CHUNK, "data" to rest, "last" to true)
        assertEquals("a.bin", ok.getString("path"))
        // Paths in commands are relative to the external storage root.
        assertArrayEquals(bytes, File(root, "a.bin").readBytes())

        // Takes the first entry of the root listing and expects a.bin at its full 300000-byte
        // size.
        val entry = fs("type" to "fs.list", "path" to "").getJSONArray("entries").getJSONObject(0)
        assertEquals("a.bin 300000", entry.getString("name") + " " + entry.getLong("size"))
        val data = fs("type" to "fs.read", "path" to "a.bin", "offset" to FileTransfer.CHUNK)
        // Reading from offset CHUNK returns the remaining bytes and flags the end of the file.
        assertTrue(data.getBoolean("eof"))
        assertArrayEquals(bytes.copyOfRange(FileTransfer.CHUNK, bytes.size), Base64.decode(data.getString("data"), Base64.DEFAULT))
        // A path that climbs above the root is answered with fs.error.
        assertEquals("fs.error", fs("type" to "fs.read", "path" to "../x").getString("type"))

        assertEquals("fs.ok", fs("type" to "fs.mkdir", "path" to "New Folder").getString("type"))
        assertTrue(File(root, "New Folder").isDirectory)
        // Deleting moves the file out of the root into the recycle bin kept under that root, as
        // the next two asserts check.
        assertEquals("fs.ok", fs("type" to "fs.delete", "path" to "a.bin").getString("type"))
        assertTrue(!File(root, "a.bin").exists())
        assertEquals("a.bin", RecycleBin(root).items().single().name)
        // Switches the bridge off at the end, which frees the port.
        vm.toggleBridge(false)
    }

    private companion object {
        /**
         * Marker queued by onClose and onError; next parses it like any server frame.
         */
        const val CLOSED = """{"type":"closed"}"""
    }
}
