package cc.sylatro.app.platform

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings

/**
 * Best-effort status of, and access to, the Tailscale app: a failed call yields a fallback
 * value ("can't tell"), never an error.
 */
object TailscaleStatus {
    private const val PACKAGE = "com.tailscale.ipn"

    /**
     * Any failure, including the package not being found, reads as not installed.
     */
    fun installed(c: Context): Boolean = try {
        c.packageManager.getPackageInfo(PACKAGE, 0); true
    } catch (_: Throwable) { false }

    /** Whether Tailscale is exempt from battery optimization. */
    @Suppress("BatteryLife")
    fun batteryExempt(c: Context): Boolean = try {
        c.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(PACKAGE)
    } catch (_: Throwable) { false }

    /** Whether Tailscale is the configured Always-on VPN, or null when indeterminate. */
    fun alwaysOn(c: Context): Boolean? = try {
        // A missing setting compares unequal and gives false, not null.
        Settings.Secure.getString(c.contentResolver, "always_on_vpn_app") == PACKAGE
    } catch (_: Throwable) { null }

    /** True when Tailscale is battery-exempt and not known to be off as the Always-on VPN;
     *  an unreadable Always-on setting counts as fine. */
    fun keptOn(c: Context): Boolean = batteryExempt(c) && alwaysOn(c) != false

    /** Asks Tailscale to connect its VPN. */
    fun connect(c: Context): Boolean {
        return try {
            // The explicit component limits delivery to Tailscale's receiver.
            c.sendBroadcast(Intent("com.tailscale.ipn.CONNECT_VPN")
                .setComponent(ComponentName(PACKAGE, "$PACKAGE.IPNReceiver")))
            // True means the broadcast was sent, not that the VPN connected.
            true
        } catch (_: Throwable) { false }
    }
}
