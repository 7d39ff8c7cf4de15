package cc.sylatro.app.lancamera

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import javax.net.SocketFactory

/** Reaching devices on the local network whatever network carries the phone's default traffic. */
object LanNetwork {

    /**
     * The socket factory of the Wi-Fi or Ethernet network whose subnet holds [host], so a LAN
     * camera is reached there even while a VPN or mobile data carries the default route; the
     * default factory when no such network is up.
     */
    fun sockets(context: Context, host: String): SocketFactory {
        val target = runCatching { InetAddress.getByName(host) }.getOrNull() as? Inet4Address
            ?: return SocketFactory.getDefault()
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return SocketFactory.getDefault()
        @Suppress("DEPRECATION")
        val network = cm.allNetworks.firstOrNull { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@firstOrNull false
            (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) &&
                cm.getLinkProperties(n)?.linkAddresses?.any { la ->
                    val a = la.address as? Inet4Address ?: return@any false
                    sameSubnet(a, target, la.prefixLength)
                } == true
        }
        return network?.socketFactory ?: SocketFactory.getDefault()
    }

    private fun sameSubnet(a: Inet4Address, b: Inet4Address, prefix: Int): Boolean {
        val x = a.address; val y = b.address
        var bits = prefix
        for (i in 0 until 4) {
            if (bits <= 0) return true
            val mask = if (bits >= 8) 0xff else (0xff shl (8 - bits)) and 0xff
            if ((x[i].toInt() and mask) != (y[i].toInt() and mask)) return false
            bits -= 8
        }
        return true
    }
}
