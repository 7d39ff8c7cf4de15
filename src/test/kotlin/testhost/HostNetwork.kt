/*
 * The phone's Wi-Fi network as the Android host shows it to the app: the active network (Robolectric's starts on
 * mobile data), with link properties, which Robolectric leaves empty and on a phone the system fills from the
 * interface. Here they come from the test network (run/netns): its private IPv4 address with a LAN prefix
 * (SYLATRO_LAN_IP) becomes the Wi-Fi link address, so the LAN code (lan/HostLan) finds the same subnet the devices'
 * stand-ins are on. No address is fixed here. The system's mDNS discovery on that LAN (NsdManager) is [HostNsd].
 */
package testhost

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.Inet4Address
import java.net.NetworkInterface
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

object HostNetwork {
    /**
     * Makes the Wi-Fi network the active one, gives it the namespace's LAN address (without one, no test network, the
     * Wi-Fi stays bare) and starts the mDNS discovery daemon.
     */
    fun install(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val wifi = cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: return
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val lan = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }
            .flatMap { it.interfaceAddresses }
            .firstOrNull { a ->
                val ip = a.address
                ip is Inet4Address && ip.isSiteLocalAddress && a.networkPrefixLength in 1..30
            } ?: return
        val props = LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(lan.address, lan.networkPrefixLength.toInt()))
        }
        shadowOf(cm).setLinkProperties(wifi, props)
        HostNsd.start(context)
    }
}
