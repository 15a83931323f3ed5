package dev.win95.launcher.bridge

import android.content.Context
import android.net.wifi.WifiManager
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress

/**
 * Minimal multicast-DNS responder that answers A (and ANY) queries for [hostName]
 * with the device's current Wi-Fi IPv4 address.
 *
 * Queries from ports other than 5353 (legacy resolvers) and queries asking for a
 * unicast response are answered unicast; all others are answered on the multicast group.
 */
class MdnsResponder(context: Context, private val hostName: String) {

    private val wifi =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var lock: WifiManager.MulticastLock? = null
    @Volatile private var socket: MulticastSocket? = null

    /** Starts answering; false when there is no usable network or the port is taken. */
    fun start(): Boolean {
        if (socket != null) return true
        val ip = currentIp() ?: return false
        val iface = NetworkInterface.getByInetAddress(ip) ?: return false
        lock = wifi.createMulticastLock("").apply {
            setReferenceCounted(false)
            acquire()
        }
        val sock = try {
            // Stored at once, so the stop() below closes it too when binding or joining fails.
            MulticastSocket(null as SocketAddress?).also { socket = it }.apply {
                reuseAddress = true
                bind(InetSocketAddress(PORT))
                networkInterface = iface
                joinGroup(InetSocketAddress(GROUP, PORT), iface)
            }
        } catch (_: Exception) {
            stop()
            return false
        }
        socket = sock
        Thread({ loop(sock) }, "").apply { isDaemon = true; start() }
        return true
    }

    fun stop() {
        socket?.close()
        socket = null
        lock?.takeIf { it.isHeld }?.release()
        lock = null
    }

    private fun currentIp(): Inet4Address? =
        Bridge.localAddresses().firstOrNull()?.let { InetAddress.getByName(it) } as? Inet4Address

    private fun loop(sock: MulticastSocket) {
        val buf = ByteArray(1500)
        while (!sock.isClosed) {
            val pkt = DatagramPacket(buf, buf.size)
            try {
                sock.receive(pkt)
            } catch (_: Exception) {
                return  // socket closed
            }
            val query = try { parse(buf, pkt.length) } catch (_: Exception) { null } ?: continue
            val ip = currentIp() ?: continue  // re-read per query: tracks IP changes
            val legacy = pkt.port != PORT
            val resp = answer(ip, query.id, legacy)
            // Legacy (non-5353) resolvers and unicast-response requests get it back
            // unicast; everyone else gets the standard multicast reply.
            val dest = if (legacy || query.unicast)
                InetSocketAddress(pkt.address, pkt.port)
            else
                InetSocketAddress(GROUP, PORT)
            try {
                sock.send(DatagramPacket(resp, resp.size, dest))
            } catch (_: Exception) { /* best effort */ }
        }
    }

    private class Query(val id: Int, val unicast: Boolean)

    /** Parses a query; returns the query only when it asks for our A (or ANY) record. Throws on malformed input. */
    private fun parse(b: ByteArray, len: Int): Query? {
        if (len < 12) return null
        val id = u16(b, 0)
        if (u16(b, 2) and 0x8000 != 0) return null  // a response, not a query
        val qd = u16(b, 4)
        var i = 12
        for (q in 0 until qd) {
            val qname = name(b, len, i)
            i = qname.second
            if (i + 4 > len) return null
            val qtype = u16(b, i)
            val qclass = u16(b, i + 2)
            i += 4
            if (qname.first.equals(hostName, ignoreCase = true) &&
                (qtype == TYPE_A || qtype == TYPE_ANY)) {
                // Top bit of QCLASS asks for a unicast reply.
                return Query(id, unicast = qclass and 0x8000 != 0)
            }
        }
        return null
    }

    /** Reads a possibly compressed name starting at [from]; returns the name and the offset past it (following pointers only reads). */
    private fun name(b: ByteArray, len: Int, from: Int): Pair<String, Int> {
        var labels = ArrayList<String>()
        var i = from
        var jumps = 0
        var outEnd = -1
        while (true) {
            require(i < len)
            val l = b[i].toInt() and 0xFF
            if (l == 0) {
                if (outEnd < 0) outEnd = i + 1
                break
            }
            if (l and 0xC0 == 0xC0) {  // compression pointer
                require(i + 1 < len && ++jumps <= 16)
                if (outEnd < 0) outEnd = i + 2
                i = ((l and 0x3F) shl 8) or (b[i + 1].toInt() and 0xFF)
                continue
            }
            require(i + 1 + l <= len)
            labels += String(b, i + 1, l, Charsets.UTF_8)
            i += 1 + l
        }
        return labels.joinToString(".") to outEnd
    }

    /** A response carrying our single A record. */
    private fun answer(ip: Inet4Address, queryId: Int, legacy: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        val nameWire = ByteArrayOutputStream().also { n ->
            hostName.split(*charArrayOf()).forEach { label ->
                val bytes = label.toByteArray(Charsets.UTF_8)
                n.write(bytes.size)
                n.write(bytes)
            }
            n.write(0)
        }.toByteArray()
        // Flags 0x8400 = authoritative response. ID copied only for legacy (unicast)
        // replies; multicast replies are sent with ID 0.
        out.u16(if (legacy) queryId else 0)
        out.u16(0x8400)
        out.u16(if (legacy) 1 else 0)  // QDCOUNT (legacy resolvers want the question back)
        out.u16(1)                     // ANCOUNT
        out.u16(0)
        out.u16(0)
        if (legacy) {
            out.write(nameWire)
            out.u16(TYPE_A)
            out.u16(1)  // QCLASS IN
        }
        out.write(nameWire)
        out.u16(TYPE_A)
        // CLASS IN; multicast answers set the cache-flush bit.
        out.u16(if (legacy) 1 else 0x8001)
        out.u16(0)  // TTL, 32 bits: high half, then low half
        out.u16(TTL_SECONDS)
        val addr = ip.address
        out.u16(addr.size)
        out.write(addr)
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.u16(v: Int) {
        write((v ushr 8) and 0xFF); write(v and 0xFF)
    }

    private fun u16(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    companion object {
        private const val PORT = 5353
        private const val TTL_SECONDS = 120
        private const val TYPE_A = 1
        private const val TYPE_ANY = 255
        private val GROUP: InetAddress = InetAddress.getByName("")

        /**
         * Normalises [raw] into a host label: trimmed, lowercased, a trailing ".local"
         * removed, only a–z, 0–9 and '-' kept, at most 63 chars.
         * Null when nothing usable remains.
         */
        fun cleanName(raw: String): String? {
            val s = raw.trim().lowercase().removeSuffix(".local")
            return s.filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }
                .trim(*charArrayOf()).take(63).ifEmpty { null }
        }
    }
}
