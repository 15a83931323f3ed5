package dev.win95.launcher.bridge

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import dev.win95.launcher.LauncherConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The control bridge: an embedded web server (static page + WebSocket
 * in one port) that lets a phone/laptop browser see and drive the launcher.
 *
 * WebSocket JSON protocol. The host always sends `{type, ...}`:
 *
 *   host -> client  welcome (from the host)
 *                   config  { config }
 *                   items   { items: [{id,label,kind,icon(b64 png)}] }
 *                   layout  (from the host)
 *                   error   { message }
 *   client -> host  hello   { token }             MUST be the first frame
 *                   launch  { id }
 *                   setConfig{ config }
 *                   getItems|getConfig|ping        then, when a file panel is
 *                                                  open, the FileTransfer ops
 *
 * Pairing: the very first frame must be a `hello` carrying the current pairing
 * code; any other first frame closes the connection. Only then does the client
 * receive anything or get its messages acted on. Wrong codes are rate-limited
 * per source address.
 *
 * Outbound sends are never made inline: they all funnel through one sender
 * thread, so `send` is only ever called from there.
 */
class Bridge(
    /** Callbacks run on the MAIN thread. */
    private val host: BridgeHost,
    private val assets: AssetManager,
    /** The current pairing code. */
    private val token: () -> String,
) {
    /** -1 until [start] succeeds. */
    var port: Int = -1
        private set

    private val main = Handler(Looper.getMainLooper())

    /** One thread owns every outbound send. See [broadcastNow]. */
    private val sender = Executors.newSingleThreadExecutor { r ->
        Thread(r, "win95-bridge-send").apply { isDaemon = true }
    }

    /** The subsystem that serves file bytes; [stop] shuts its open transfers. */
    var files: FileTransfer? = null

    /** Paired connections: only these get layout/config/broadcasts. */
    private val authed = CopyOnWriteArrayList<MiniWebSocketServer.Connection>()

    private val server = MiniWebSocketServer(object : MiniWebSocketServer.Listener {
        override fun onOpen(c: MiniWebSocketServer.Connection) {
            // Deliberately nothing: a connection is silent until it has paired.
        }

        override fun onText(c: MiniWebSocketServer.Connection, text: String) = handleText(c, text)
        override fun onClose(c: MiniWebSocketServer.Connection) {
            if (authed.remove(c)) notifyCount()
        }
    })

    private val lock = Any()
    private class Attempts(var failed: Int = 0, var lockedUntil: Long = 0)
    private val attempts = HashMap<String, Attempts>()

    init {
        // Only names listed in STATIC_FILES reach the assets. Any other path, including ones with
        // "..", yields null.
        server.httpHandler = { path ->
            val file = if (path == "/") "index.html" else path.removePrefix("/")
            STATIC_FILES[file]?.let { mime ->
                try {
                    // The whole file is read into memory for a single response.
                    assets.open(file).use { MiniWebSocketServer.Resource(mime, it.readBytes()) }
                } catch (_: IOException) {
                    null // listed in STATIC_FILES but missing from the assets
                }
            }
        }
    }

    /** Tries [preferred], then a few going up. Returns false if none was free. */
    fun start(preferred: Int): Boolean {
        // Tries six ports, preferred through preferred + 5. The bound port is read back from the
        // server.
        for (p in preferred..preferred + 5) {
            try {
                server.start(p)
                port = server.port
                return true
            } catch (_: IOException) {
                // port in use — try the next
            }
        }
        return false
    }

    fun stop() {
        server.stop()
        files?.stop()
        authed.clear()
        // Queued sends are discarded. Any later [submit] is rejected and silently ignored.
        sender.shutdownNow()
        port = -1
    }

    /** Close every authenticated client. */
    fun kickAll() {
        // The connections are only closed here; [authed] is not cleared in this method.
        for (c in authed) c.close()
    }

    /** Main thread. */
    fun broadcastConfig(config: LauncherConfig) =
        broadcast(JSONObject().put("type", "config").put("config", config.toJson()).toString())

    /** Main thread. */
    fun broadcastLayout(layout: JSONObject) = broadcast(layout.toString())

    /**
     * Main thread. Icons are rendered there by the caller; the PNG encoding of a
     * full grid is not, so it happens on the sender when anyone is listening.
     */
    fun broadcastItems(items: List<BridgeItem>) {
        // Not worth encoding dozens of PNGs for nobody.
        if (authed.isEmpty()) return
        // The list is captured now, and the PNG and Base64 work runs later on the sender.
        submit { broadcastNow(encodeItems(items)) }
    }

    /** Main thread. */
    private fun broadcast(text: String) {
        if (authed.isEmpty()) return
        submit { broadcastNow(text) }
    }

    /** No-op once [stop] has shut the sender down (a stray broadcast mid-stop). */
    private fun submit(block: () -> Unit) {
        try {
            sender.execute(block)
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun broadcastNow(text: String) {
        for (c in authed) sendNow(c, text)
    }

    private fun sendNow(c: MiniWebSocketServer.Connection, text: String) {
        try {
            c.send(text)
        } catch (_: IOException) {
            // A failed send closes only that connection. The rest of the broadcast carries on.
            c.close()
        }
    }

    private fun encodeItems(items: List<BridgeItem>): String {
        val arr = JSONArray()
        val buf = ByteArrayOutputStream()
        for (item in items) {
            // One buffer is reused for every icon, and reset keeps each PNG from carrying the
            // previous one's bytes.
            buf.reset()
            // PNG is lossless, so the quality argument has no effect.
            item.icon.compress(Bitmap.CompressFormat.PNG, 100, buf)
            arr.put(
                JSONObject()
                    .put("id", item.id)
                    .put("label", item.label)
                    .put("kind", item.kind)
                    .put("icon", Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP))
            )
        }
        return JSONObject().put("type", "items").put("items", arr).toString()
    }

    private fun notifyCount() {
        val n = authed.size
        // The count is taken here, not when the post runs on main.
        main.post { host.onClientCount(n) }
    }

    private fun handleText(c: MiniWebSocketServer.Connection, text: String) {
        val msg = try {
            JSONObject(text)
        } catch (_: JSONException) {
            // Strays after pairing are ignored; anyone else knocking got nothing.
            if (!c.isAuthenticated()) c.close()
            return
        }
        val type = msg.optString("type")

        if (!c.isAuthenticated()) {
            // The only frame an unpaired connection may send.
            if (type == "hello") handleHello(c, msg) else c.close()
            return
        }

        // The file-panel ops are served elsewhere; they never touch the launcher.
        files?.let { if (it.handle(c, type, msg)) return }

        when (type) {
            "launch" -> {
                val id = msg.optString("id")
                // Empty ids and ids over 300 characters are dropped without reply.
                if (id.isNotEmpty() && id.length <= 300) main.post { host.launch(id) }
            }
            "setConfig" -> {
                // A setConfig without a config object is ignored.
                val json = msg.optJSONObject("config") ?: return
                main.post {
                    // Merged onto the current config read on main, so fields the client omits keep
                    // their present values.
                    val next = LauncherConfig.fromJson(json, host.config())
                    host.applyRemote(next)
                }
            }
            "getConfig" -> main.post { broadcastConfig(host.config()) }
            "getItems" -> main.post { broadcastItems(host.items()) }
            "ping" -> submit { sendNow(c, """{"type":"pong"}""") }
        }
    }

    private fun handleHello(c: MiniWebSocketServer.Connection, msg: JSONObject) {
        val now = System.currentTimeMillis()
        val ip = remoteHost(c.remoteAddress())

        synchronized(lock) {
            // A locked address is refused before its code is compared at all, so guesses made
            // during the lockout neither count nor succeed.
            if (now < (attempts[ip]?.lockedUntil ?: 0L)) {
                refuse(c, "Too many wrong codes. Wait a minute.")
                return
            }
        }

        val given = msg.optString("token")
        if (!tokenMatches(given)) {
            synchronized(lock) {
                // Don't let the table grow without bound behind random spoofed
                // source addresses; expired entries are worth nothing anyway.
                if (attempts.size > 256) attempts.entries.removeAll { it.value.lockedUntil < now }
                val record = attempts.getOrPut(ip) { Attempts() }
                // Five wrong codes from one address lock it for LOCKOUT_MS and reset the count, so
                // a failure at time t locks until t + 60000 and counting then starts again from
                // zero.
                if (++record.failed >= MAX_FAILED) {
                    record.failed = 0
                    record.lockedUntil = now + LOCKOUT_MS
                }
            }
            refuse(c, "Wrong pairing code.")
            return
        }

        // A correct code clears that address's failure history.
        synchronized(lock) { attempts.remove(ip) }
        // The connection is marked paired before joining [authed], so it is already entitled to
        // its own messages when the first broadcast reaches it.
        c.setAuthenticated()
        authed.add(c)
        notifyCount()

        // Hand over the full state. Everything is read from the host on main;
        // the sends (and the icon encoding) happen on the sender.
        main.post {
            val welcome = host.welcome().toString()
            val layout = host.layout()?.toString()
            val items = host.items()
            val config = JSONObject()
                .put("type", "config")
                .put("config", host.config().toJson())
                .toString()
            submit {
                sendNow(c, welcome)
                layout?.let { sendNow(c, it) }
                sendNow(c, encodeItems(items))
                sendNow(c, config)
            }
        }
    }

    /** Send [why] as an error frame, then drop the connection. */
    private fun refuse(c: MiniWebSocketServer.Connection, why: String) {
        try {
            // A failed error send is ignored, and the connection is still closed.
            c.send(JSONObject().put("type", "error").put("message", why).toString())
        } catch (_: IOException) {
        }
        c.close()
    }

    /** Case- and separator-insensitive, constant-time comparison. */
    private fun tokenMatches(given: String): Boolean {
        // Both sides are normalized first, so "abcd-2345" matches "ABCD-2345". Inputs of different
        // lengths compare as unequal.
        val a = normalize(given).toByteArray()
        val b = normalize(token()).toByteArray()
        // MessageDigest.isEqual, not ==, so the timing doesn't tell an attacker
        // how much of the code was right.
        return MessageDigest.isEqual(a, b)
    }

    companion object {
        const val DEFAULT_PORT = 8095

        private const val MAX_FAILED = 5
        private const val LOCKOUT_MS = 60_000L

        /** The static files served, with their MIME types. Nothing else is served. */
        private val STATIC_FILES = mapOf(
            "index.html" to "text/html; charset=utf-8",
            "app.js" to "text/javascript; charset=utf-8",
            "style.css" to "text/css; charset=utf-8",
            "vendor/qrcode.js" to "text/javascript; charset=utf-8",
            "favicon.png" to "image/png",
            "icons/folder.png" to "image/png",
            "icons/drive.png" to "image/png",
            "icons/file_image.png" to "image/png",
            "icons/file_video.png" to "image/png",
            "icons/file_audio.png" to "image/png",
            "icons/file_text.png" to "image/png",
            "icons/file_zip.png" to "image/png",
            "icons/file_apk.png" to "image/png",
            "icons/file_blank.png" to "image/png",
        )

        private const val TOKEN_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no 0/O/1/I

        /**
         * The host part of an `InetSocketAddress.toString()`, such as
         * `/192.168.1.5:46412`.
         */
        fun remoteHost(address: String): String {
            val a = address.trimStart('/').substringAfter('/')
            return when {
                // The result keeps the brackets, so "[::1]:5" becomes "[::1]".
                a.startsWith("[") -> a.substringBefore(']') + "]" // IPv6: [::1]:port
                else -> a.substringBeforeLast(':') // IPv4: ip:port
            }
        }

        /**
         * Drops the dash and any other separator and uppercases, so "ab cd-23" becomes "ABCD23".
         */
        fun normalize(code: String): String =
            code.filter { it.isLetterOrDigit() }.uppercase()

        /** Eight characters from [TOKEN_ALPHABET], shown as `XXXX-XXXX`. */
        fun newToken(): String {
            val rng = SecureRandom()
            // The alphabet has 32 symbols, so eight picks give 32^8 = 2^40 possible codes.
            val chars = (1..8).map { TOKEN_ALPHABET[rng.nextInt(TOKEN_ALPHABET.length)] }
            return chars.joinToString("").let { "${it.substring(0, 4)}-${it.substring(4)}" }
        }

        /** Site-local IPv4s. Loopback is pointless — a phone can't reach it. */
        fun localAddresses(): List<String> = try {
            // A null interface list yields an empty result.
            Collections.list(NetworkInterface.getNetworkInterfaces() ?: Collections.emptyEnumeration())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .mapNotNull { it.hostAddress }
        } catch (_: SocketException) {
            emptyList()
        }
    }
}
