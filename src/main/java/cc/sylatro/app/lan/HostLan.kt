/*
 * Picks the one non-VPN Wi-Fi or Ethernet network that has a qualifying IPv4 address, and records
 * its local address, prefix length and on-link gateways once, at construction. Construction throws
 * unless exactly one network qualifies, so every method can rely on these values. Later calls use
 * them to validate target hosts, bind discovery sockets to that network, derive a history key and
 * report the LAN as JSON.
 */
package cc.sylatro.app.lan

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import android.system.ErrnoException
import android.system.OsConstants
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketException
import java.security.MessageDigest
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

class HostLan(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    val network: Network; val local: String; val prefix: Int; val gateways: List<String>
    init {
        // Each network survives only if it has capabilities, is not a VPN, is Wi-Fi or Ethernet,
        // has link properties, and has an IPv4 link address that LanRules.ipv4 accepts; mapNotNull
        // drops the rest.
        val selected = cm.allNetworks.mapNotNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return@mapNotNull null
            val props = cm.getLinkProperties(net) ?: return@mapNotNull null
            val addr = props.linkAddresses.firstOrNull { it.address is Inet4Address && LanRules.ipv4(it.address.hostAddress.orEmpty()) != null } ?: return@mapNotNull null
            Triple(net, props, addr)
        }
        // Zero matches, or two (say Wi-Fi and Ethernet both up), throws IllegalArgumentException.
        require(selected.size == 1) { "Connect exactly one private Wi-Fi or Ethernet LAN; VPN/mobile interfaces are not discovery targets." }
        val props = selected.single().second
        network = selected.single().first
        val address = selected.single().third
        local = address.address.hostAddress!!; prefix = address.prefixLength
        // Routes without a gateway are skipped, and only gateways inside local/prefix are kept,
        // each once.
        gateways = props.routes.mapNotNull { it.gateway?.hostAddress }.filter { LanRules.onLink(it, local, prefix) }.distinct()
    }

    fun historyScope(context: Context): String {
        val caps = cm.getNetworkCapabilities(network)
        // Any failure reading Wi-Fi info becomes an empty BSSID, which falls through to the
        // session form.
        val bssid = if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) runCatching {
            context.applicationContext.getSystemService(WifiManager::class.java).connectionInfo?.bssid
        }.getOrNull()?.lowercase().orEmpty() else ""
        val network = if (bssid.matches(Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}")) && bssid !in listOf("02:00:00:00:00:00", "00:00:00:00:00:00")) {
            val digest = MessageDigest.getInstance("SHA-256").digest(bssid.toByteArray())
            "wifi:" + digest.joinToString("") { "%02x".format(it) }
        } else "session:${Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)}:${network.networkHandle}"
        // Sorting keeps the key stable whatever order the routes arrive in.
        return "$network:$prefix:${gateways.sorted().joinToString(",")}"
    }

    /**
     * If binding fails with EPERM or EACCES, the error is swallowed only when the active network
     * is a VPN and DiscoveryRouting.outsideVpn approves the destination. The socket then stays
     * unbound. Every other failure is rethrown.
     */
    fun bindDiscoverySocket(socket: DatagramSocket, destination: InetAddress) {
        try { network.bindSocket(socket); return } catch (platform: SocketException) {
            val error = (platform.cause as? ErrnoException)?.errno
            if (error != OsConstants.EPERM && error != OsConstants.EACCES) throw platform
            val active = cm.activeNetwork ?: throw platform
            val caps = cm.getNetworkCapabilities(active)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true ||
                !DiscoveryRouting.outsideVpn(cm.getLinkProperties(active)?.routes, destination)) throw platform
        }
    }

    fun check(host: String) = require(LanRules.onLink(host, local, prefix)) { "Target must be a literal private IPv4 host on the Android device's directly connected LAN." }
    /**
     * The check runs first, so getByName only ever sees hosts that passed LanRules.onLink.
     */
    fun address(host: String): InetAddress { check(host); return InetAddress.getByName(host) }
    fun json(): JSONObject = JSONObject().put("address", local).put("prefix_length", prefix).put("gateways", JSONArray(gateways)).put("scope", "direct_wifi_or_ethernet_ipv4")
}
