/*
 * Serves read-only phone state over three API routes: a combined status snapshot, the battery
 * report, and a screen and lock usage context. Each route calls requireUsable before reading any
 * system service, then wraps a JSONObject in Reply.Json. The snapshot reuses Battery.report but
 * strips its as_of, alerts and controls keys and overwrites level and scale, so the combined reply
 * carries one top-level timestamp. Every value is read fresh per request; nothing is cached
 * between calls.
 */
package cc.sylatro.app.planned

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.power.Battery
import io.ktor.server.routing.Route
import org.json.JSONObject

/** Phone state: battery, network, screen and sound. */
class PhoneModule(app: BridgeApp) : Capability(app) {
    override val id = "phone"
    override val titleRes = R.string.cap_phone
    override val descriptionRes = R.string.cap_phone_desc
    override val group = "context"
    override val switchKey = "phone"
    /**
     * Lists the same three endpoints that install wires up; each one is registered there.
     */
    override val endpoints = listOf(PlannedEndpoints.STATUS, PlannedEndpoints.BATTERY, PlannedEndpoints.CONTEXT)

    override fun Route.install(api: ApiServer) {
        api.endpoint(this, PlannedEndpoints.STATUS) {
            // The usability check runs before any service lookup in all three handlers.
            requireUsable()
            Reply.Json(snapshot())
        }
        api.endpoint(this, PlannedEndpoints.BATTERY) {
            requireUsable()
            Reply.Json(Battery.report(api.app))
        }
        api.endpoint(this, PlannedEndpoints.CONTEXT) {
            requireUsable()
            val power = api.app.getSystemService(PowerManager::class.java)
            val keyguard = api.app.getSystemService(KeyguardManager::class.java)
            val interactive = power.isInteractive
            // The reply's locked field negates this again, so it equals isKeyguardLocked.
            val unlocked = !keyguard.isKeyguardLocked
            // The likely field is in_use only when both flags hold; for example, screen on with
            // the keyguard showing yields unknown, never a negative guess.
            Reply.Json(
                JSONObject()
                    .put("screen_on", interactive)
                    .put("locked", !unlocked)
                    .put("likely", if (interactive && unlocked) "in_use" else "unknown")
                    .put("rule", "Screen interactive and unlocked; no activity inference otherwise.")
                    .put("dnd", api.app.getSystemService(NotificationManager::class.java).currentInterruptionFilter)
                    .put("as_of", isoAt(System.currentTimeMillis())),
            )
        }
    }

    private fun snapshot(): JSONObject {
        // A null receiver returns the last sticky battery broadcast without subscribing; the
        // defaults -1 and 100 below apply only when the intent exists but lacks that extra.
        val sticky: Intent? = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val power = app.getSystemService(PowerManager::class.java)
        val audio = app.getSystemService(AudioManager::class.java)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // activeNetwork may be null, making active null; wifi and cellular then both report false
        // through the == true checks.
        val active = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        val battery = Battery.report(app).apply {
            remove("as_of")
            remove("alerts")
            remove("controls")
            put("level", sticky?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
            put("scale", sticky?.getIntExtra(BatteryManager.EXTRA_SCALE, 100))
        }
        // ringer_mode and dnd are the raw integer constants from AudioManager and
        // NotificationManager, not names.
        return JSONObject()
            .put("as_of", isoAt(System.currentTimeMillis()))
            .put("battery", battery)
            .put("network", JSONObject()
                .put("wifi", active?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
                .put("cellular", active?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true)
                .put("metered", connectivity.isActiveNetworkMetered))
            .put("screen", JSONObject().put("on", power.isInteractive).put("locked", app.getSystemService(KeyguardManager::class.java).isKeyguardLocked))
            .put("sound", JSONObject()
                .put("ringer_mode", audio.ringerMode)
                .put("media_volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC))
                .put("dnd", app.getSystemService(NotificationManager::class.java).currentInterruptionFilter))
    }
}
