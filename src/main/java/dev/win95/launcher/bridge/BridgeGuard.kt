package dev.win95.launcher.bridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address

/**
 * Network and idle guard for the WebSocket bridge.
 *
 * - Tracks the Wi-Fi/Ethernet gateway, local subnets and DNS servers using
 *   ConnectivityManager.NetworkCallback.
 * - If the phone leaves the network or joins a different one, fires [onTrip]
 *   with a reason.
 * - If no client is connected for IDLE_MS, fires [onTrip] with a reason too.
 */
class BridgeGuard(private val ctx: Context, private val onTrip: (reason: String) -> Unit) {

    /**
     * Network callbacks arrive on a ConnectivityManager thread, so home, running and trip are only
     * touched on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)

    private var running = false
    private var home: String? = null   /* network identity at start-time */
    private val idle = Runnable { trip("Turned off after 30 minutes with no PC connected.") }

    fun start() {
        if (running) return
        // Set before the callback is registered, so the first identity it delivers is not dropped
        // by the running check in check().
        running = true
        /* Snapshot current network identity. */
        try {
            val active = cm.activeNetwork
            home = if (active != null) {
                val lp = cm.getLinkProperties(active)
                val caps = cm.getNetworkCapabilities(active)
                identity(lp, caps)
            } else null
            // The default-network callback reports the current network right away, so a null home
            // is filled by the first identity seen.
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: RuntimeException) {
            // If the snapshot or registration fails, home stays unset and only the idle timer
            // guards the bridge.
            home = null
        }
        // Arms the idle timer at start, so a bridge no PC ever joins still turns off after
        // IDLE_MS.
        clientsChanged(0)
    }

    fun stop() {
        if (!running) return
        running = false
        main.removeCallbacks(idle)
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
        }
    }

    /** Call when the connected-client count changes. */
    fun clientsChanged(count: Int) {
        // Cancel first so each change restarts the countdown instead of stacking timers.
        main.removeCallbacks(idle)
        if (running && count == 0) {
            main.postDelayed(idle, IDLE_MS)
        }
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = check(network, lp)
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // This event carries no link properties, so fetch them; if that fails, the event is
            // skipped.
            val lp = try { cm.getLinkProperties(network) } catch (_: RuntimeException) { return }
            check(network, lp)
        }
        // With no other network to follow, leaving Wi-Fi gives only this event: no network now.
        override fun onLost(network: Network) = check(network, null)
    }

    private fun check(network: Network, lp: LinkProperties?) {
        val current = try {
            val caps = cm.getNetworkCapabilities(network)
            identity(lp, caps)
        } catch (_: RuntimeException) { return }
        main.post {
            if (!running) return@post
            /* The first identity seen becomes home. Losing the network after
             * having a home, or getting a different identity, trips. */
            if (current == null) {
                if (home != null) trip("Turned off because the phone left the Wi-Fi network.")
                return@post
            }
            if (home == null) {
                home = current
                return@post
            }
            // The identity includes DNS servers and subnets, so a DNS change on the same Wi-Fi
            // also trips.
            if (current != home) trip("Turned off because the phone joined a different network.")
        }
    }

    private fun trip(why: String) {
        // Trips at most once: stop() clears running, so later posted checks or the idle runnable
        // do nothing. onTrip runs after the guard is fully stopped.
        if (!running) return
        stop()
        onTrip(why)
    }

    companion object {
        const val IDLE_MS = 30L * 60L * 1000L   /* 30 min */

        /** The "what network am I on" string used for change detection. */
        fun identity(lp: LinkProperties?, caps: NetworkCapabilities?): String? {
            // Null means "not on Wi-Fi or Ethernet"; moving to mobile data reads as leaving the
            // network.
            if (lp == null || caps == null) return null
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return null
            val gw = lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
            val subs = lp.linkAddresses.filter { it.address is Inet4Address }
                // Sorted so a change in address order alone is not seen as a new network.
                .map { subnetOf(it.address.address, it.prefixLength) }.sorted()
            val dns = lp.dnsServers.filterIsInstance<Inet4Address>().map { it.hostAddress }.sorted()
            /* Gateway, IPv4 subnets and IPv4 DNS servers joined together. */
            return listOf(gw ?: "", subs.joinToString(","), dns.joinToString(",")).joinToString("|")
        }

        fun subnetOf(addr: ByteArray, prefix: Int): String {
            /* Zero out the host portion. */
            val mask = ByteArray(addr.size)
            for (i in addr.indices) {
                // Mask bits per byte, e.g. prefix 20 gives 8, 8, 4, 0, i.e. 255.255.240.0.
                val bits =  ((prefix - i*8).coerceIn(0, 8))
                mask[i] = ((0xff shl (8 - bits)) and 0xff).toByte()
            }
            val out = addr.copyOf()
            for (i in out.indices) out[i] = (out[i].toInt() and mask[i].toInt()).toByte()
            return out.joinToString(".") { (it.toInt() and 0xff).toString() } + "/" + prefix
        }
    }
}
