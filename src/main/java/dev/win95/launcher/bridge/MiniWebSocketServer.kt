/*
 * Serves one TCP port with a daemon thread per accepted socket. Each thread reads the request line
 * and headers, checks Host, then either turns the GET into a WebSocket session or answers it once
 * from httpHandler and closes it. A WebSocket session is a Connection held in the shared open set
 * from handshake until its read loop ends, so stop can close any still live. Incoming frames are
 * unmasked and joined into text messages for the Listener on the connection's own thread, while
 * send and close may come from other threads and share one write lock.
 */
package dev.win95.launcher.bridge

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * One port, two uses: plain HTTP GETs answered by [httpHandler], and RFC 6455
 * WebSocket upgrades handed to [listener]. One thread per connection.
 */
class MiniWebSocketServer(private val listener: Listener) {

    /**
     * Callbacks run on the connection's thread: onOpen right after the 101 response, onText once
     * per complete text message, and onClose once when the read loop ends, whether by close frame,
     * EOF or error.
     */
    interface Listener {
        fun onOpen(c: Connection)
        fun onText(c: Connection, text: String)
        fun onClose(c: Connection)
    }

    /**
     * A whole response body and its Content-Type; respond sends it with an exact Content-Length.
     */
    class Resource(val mime: String, val bytes: ByteArray)

    /** Maps a request path to a file; null answers 404. */
    var httpHandler: (path: String) -> Resource? = { null }

    /**
     * Volatile so port and stop, called from other threads, see the socket that start stored.
     */
    @Volatile private var server: ServerSocket? = null
    private var acceptor: Thread? = null
    /**
     * Holds connections from handshake to the end of their read loop; copy-on-write lets stop
     * iterate while serving threads add and remove.
     */
    private val open = CopyOnWriteArraySet<Connection>()

    /** The bound port, or -1 when not running. */
    val port: Int get() = server?.localPort ?: -1

    @Throws(IOException::class)
    fun start(port: Int) {
        // A taken port throws here, before server or acceptor change; port 0 lets the system
        // choose, which port then reports.
        val s = ServerSocket(port)
        server = s
        acceptor = Thread({ acceptLoop(s) }, "win95-bridge-accept").apply { isDaemon = true; start() }
    }

    /**
     * Closing the server socket makes the blocked accept throw, ending acceptLoop; only then are
     * the open WebSocket connections closed.
     */
    fun stop() {
        server?.close()
        server = null
        // The socket is released only once the blocked accept has returned.
        acceptor?.join(1000)
        acceptor = null
        for (c in open) c.close()
    }

    private fun acceptLoop(s: ServerSocket) {
        // Each client gets its own daemon thread, so a slow peer never holds up accept and no
        // connection keeps the process alive.
        while (!s.isClosed) {
            val sock = try {
                s.accept()
            } catch (_: IOException) {
                return // closed by stop()
            }
            Thread({ serve(sock) }, "win95-bridge-conn").apply { isDaemon = true; start() }
        }
    }

    private fun serve(sock: Socket) {
        // use closes the socket on every way out, including the early 403 and 405 returns and the
        // end of a WebSocket session.
        sock.use {
            try {
                val input = BufferedInputStream(sock.getInputStream())
                val out = sock.getOutputStream()
                // A request line such as "GET /app.js?v=2 HTTP/1.1" splits into method, target and
                // version.
                val request = readLine(input).split(' ')
                val headers = HashMap<String, String>()
                while (true) {
                    val line = readLine(input)
                    if (line.isEmpty()) break
                    val i = line.indexOf(':')
                    // Names are lowercased for lookup; a repeated header keeps its last value, and
                    // a line with no colon or a leading colon is skipped.
                    if (i > 0) headers[line.substring(0, i).trim().lowercase()] = line.substring(i + 1).trim()
                }
                // The Host check runs before the method check, so a refused page can neither
                // upgrade nor read any resource.
                if (!hostAllowed(headers["host"])) return respond(out, "403 Forbidden", "text/plain", "Forbidden".toByteArray())
                if (request.size < 2 || request[0] != "GET") {
                    return respond(out, "405 Method Not Allowed", "text/plain", "Method Not Allowed".toByteArray())
                }
                val key = headers["sec-websocket-key"]
                // Both an Upgrade of websocket (any case) and a key are needed; otherwise the GET
                // falls through to httpHandler.
                if (headers["upgrade"].equals("websocket", ignoreCase = true) && key != null) {
                    out.write(
                        ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                            "Sec-WebSocket-Accept: ${acceptKey(key)}\r\n\r\n").toByteArray()
                    )
                    out.flush()
                    val c = Connection(sock, out)
                    // Joining open before onOpen lets stop reach the connection at once; the
                    // finally then removes it, closes it and calls onClose even when readLoop
                    // throws.
                    open.add(c)
                    try {
                        listener.onOpen(c)
                        c.readLoop(input)
                    } finally {
                        open.remove(c)
                        c.close()
                        listener.onClose(c)
                    }
                } else {
                    // The query is dropped, so "/app.js?v=2" looks up "/app.js".
                    val res = httpHandler(request[1].substringBefore('?'))
                    if (res == null) respond(out, "404 Not Found", "text/plain", "Not Found".toByteArray())
                    else respond(out, "200 OK", res.mime, res.bytes)
                }
            } catch (_: IOException) {
                // the peer left or sent garbage; the socket closes either way
            }
        }
    }

    /**
     * Connection: close matches serve closing the socket after this one response.
     */
    private fun respond(out: OutputStream, status: String, mime: String, body: ByteArray) {
        out.write(
            ("HTTP/1.1 $status\r\nContent-Type: $mime\r\nContent-Length: ${body.size}\r\n" +
                "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray()
        )
        out.write(body)
        out.flush()
    }

    /** One WebSocket peer. [send] may be called from any thread. */
    inner class Connection internal constructor(private val sock: Socket, private val out: OutputStream) {
        /**
         * Serialises frames from send, ping replies and the close frame so their bytes never
         * interleave on the stream.
         */
        private val writing = ReentrantLock()
        /**
         * Flips once; the first close call wins and later ones return at once.
         */
        private val closing = AtomicBoolean()
        private val closed get() = closing.get()
        /**
         * Only stored and reported here; nothing in this class reads it.
         */
        @Volatile private var authenticated = false

        fun isAuthenticated() = authenticated
        fun setAuthenticated() {
            authenticated = true
        }

        /** Like `/192.168.1.5:46412`. */
        fun remoteAddress(): String = sock.remoteSocketAddress.toString()

        @Throws(IOException::class)
        fun send(text: String) {
            // After close a send fails at once instead of writing to a dropped socket.
            if (closed) throw IOException("closed")
            writing.lock()
            try {
                writeFrame(OP_TEXT, text.toByteArray())
            } finally {
                writing.unlock()
            }
        }

        /** Sends a close frame unless a send is midway, then drops the socket. */
        fun close() {
            if (!closing.compareAndSet(false, true)) return
            // tryLock avoids waiting behind a send that may block on a slow peer, and never puts a
            // close frame inside a half-written frame.
            if (writing.tryLock()) {
                try {
                    writeFrame(OP_CLOSE, byteArrayOf(0x03, 0xE8.toByte())) // 1000, normal
                } catch (_: IOException) {
                } finally {
                    writing.unlock()
                }
            }
            try {
                // Closing the socket also makes readLoop's blocking read throw, which ends that
                // connection's serve.
                sock.close()
            } catch (_: IOException) {
            }
        }

        /**
         * Frames go out unmasked with FIN set; e.g. a 300-byte text frame gets head 0x81, 126,
         * 0x01, 0x2C, and 65536 bytes or more use the 8-byte big-endian length. Callers hold
         * writing around it.
         */
        private fun writeFrame(op: Int, payload: ByteArray) {
            val n = payload.size
            val head = when {
                n < 126 -> byteArrayOf((0x80 or op).toByte(), n.toByte())
                n < 65536 -> byteArrayOf((0x80 or op).toByte(), 126, (n shr 8).toByte(), n.toByte())
                else -> ByteArray(10).also {
                    it[0] = (0x80 or op).toByte()
                    it[1] = 127
                    for (i in 0 until 8) it[9 - i] = (n.toLong() shr (8 * i)).toByte()
                }
            }
            out.write(head)
            out.write(payload)
            out.flush()
        }

        /**
         * Reads frames until a close frame, EOF or an oversize message; fragments collect in
         * message until a frame with FIN arrives.
         */
        internal fun readLoop(input: InputStream) {
            val message = ByteArrayOutputStream()
            while (!closed) {
                val b0 = readByte(input)
                val b1 = readByte(input)
                val op = b0 and 0x0F
                var len = (b1 and 0x7F).toLong()
                // 126 means a 16-bit length follows and 127 a 64-bit one, both big-endian.
                if (len == 126L) len = ((readByte(input) shl 8) or readByte(input)).toLong()
                else if (len == 127L) {
                    len = 0
                    repeat(8) { len = (len shl 8) or readByte(input).toLong() }
                }
                // A 64-bit length with its top bit set reads as negative; that or a running total
                // over MAX_MESSAGE ends the session, which also keeps len within Int for the array
                // below.
                if (len < 0 || message.size() + len > MAX_MESSAGE) return
                // Client frames carry a 4-byte mask: data byte i is XORed with mask[i mod 4].
                val mask = if ((b1 and 0x80) != 0) ByteArray(4).also { readFully(input, it) } else null
                val data = ByteArray(len.toInt())
                readFully(input, data)
                if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i and 3].toInt()).toByte()
                // Pong frames and unknown opcodes match no branch and are read and ignored.
                when (op) {
                    // Returning here lets serve's finally reply with a close frame through close.
                    OP_CLOSE -> return
                    OP_PING -> {
                        writing.lock()
                        try {
                            writeFrame(OP_PONG, data)
                        } finally {
                            writing.unlock()
                        }
                    }
                    OP_CONT, OP_TEXT, OP_BINARY -> {
                        message.write(data)
                        // FIN set means the message is complete. E.g. TEXT without FIN, then CONT
                        // with FIN: messageOp holds TEXT, so the joined bytes reach onText as one
                        // string.
                        if ((b0 and 0x80) != 0) {
                            // Binary messages are not part of the protocol and are dropped.
                            val first = if (op == OP_CONT) messageOp else op
                            if (first == OP_TEXT && !closed) listener.onText(this, message.toString("UTF-8"))
                            message.reset()
                        } else if (op != OP_CONT) {
                            messageOp = op
                        }
                    }
                }
            }
        }

        /**
         * Opcode of the first frame of a fragmented message; read only when a CONT frame finishes
         * it.
         */
        private var messageOp = OP_TEXT
    }

    companion object {
        /** The mDNS name (like `win95.local`) while the alias responder runs; also accepted as Host. */
        @Volatile var aliasHost: String? = null

        /**
         * Frame opcodes as RFC 6455 defines them.
         */
        private const val OP_CONT = 0x0
        private const val OP_TEXT = 0x1
        private const val OP_BINARY = 0x2
        private const val OP_CLOSE = 0x8
        private const val OP_PING = 0x9
        private const val OP_PONG = 0xA

        /** A 256 KiB file chunk is ~350 KB of base64; leave room for the JSON around it. */
        private const val MAX_MESSAGE = 1L shl 20
        /**
         * Caps one header line so a peer cannot grow readLine's builder without bound.
         */
        private const val MAX_LINE = 8192

        /**
         * Only an IP address, localhost or the alias may name this server, so a page whose own
         * host name was pointed at the phone (DNS rebinding) is turned away.
         */
        private fun hostAllowed(host: String?): Boolean {
            if (host == null) return false
            val name = if (host.startsWith("[")) host.substringBefore(']') + "]" else host.substringBefore(':')
            return name.startsWith("[") ||
                name.matches(Regex("[0-9.]+")) ||
                name.equals("localhost", ignoreCase = true) ||
                name.equals(aliasHost, ignoreCase = true)
        }

        /**
         * The handshake answer: SHA-1 of the client's key joined with the fixed RFC 6455 GUID,
         * then Base64 with no line breaks.
         */
        private fun acceptKey(key: String): String {
            val sha = MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
            return Base64.encodeToString(sha, Base64.NO_WRAP)
        }

        /**
         * End of stream becomes EOFException, which serve's catch treats as the peer leaving.
         */
        private fun readByte(input: InputStream): Int {
            val b = input.read()
            if (b < 0) throw EOFException()
            return b
        }

        /**
         * Loops because one read may return fewer bytes than asked for.
         */
        private fun readFully(input: InputStream, buf: ByteArray) {
            var off = 0
            while (off < buf.size) {
                val n = input.read(buf, off, buf.size - off)
                if (n < 0) throw EOFException()
                off += n
            }
        }

        /** One CRLF-terminated header line, as ISO-8859-1. */
        private fun readLine(input: InputStream): String {
            // Bytes map to chars one for one; the line ends at LF with a trailing CR trimmed, and
            // EOF before LF throws.
            val sb = StringBuilder()
            while (true) {
                val b = readByte(input)
                if (b == '\n'.code) return sb.toString().trimEnd('\r')
                if (sb.length >= MAX_LINE) throw IOException("header too long")
                sb.append(b.toChar())
            }
        }
    }
}
