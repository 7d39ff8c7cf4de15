package cc.sylatro.app.lan

import android.net.RouteInfo
import android.os.Build
import java.net.InetAddress

object DiscoveryRouting {
    /**
     * True when no route matches `destination` or the most specific match is a throw route
     * (API 33+), so the traffic bypasses the VPN. False when `routes` is unknown.
     */
    fun outsideVpn(routes: List<RouteInfo>?, destination: InetAddress): Boolean {
        val matching = routes?.filter { it.matches(destination) } ?: return false
        // The longest prefix wins, so a /24 match beats the /0 default. No match at all counts as
        // outside.
        val selected = matching.maxByOrNull { it.destination.prefixLength } ?: return true
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            selected.type == RouteInfo.RTN_THROW
    }
}
