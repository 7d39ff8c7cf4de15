/*
 * Builds battery and power status from the sticky ACTION_BATTERY_CHANGED broadcast plus
 * BatteryManager and PowerManager queries, as either a compact Reading or a JSON report.
 * runtimeReport stamps each percent and plug sample with elapsedRealtime and feeds it into one
 * shared BatteryRuntime, so the estimate depends on how often reports are requested; resetRuntime
 * clears it. report reads the broadcast once and hands it to runtimeReport so both describe the
 * same snapshot. settleSaver waits for a battery saver change to show, and saverControl reports
 * whether WRITE_SECURE_SETTINGS is held.
 */
package cc.sylatro.app.power

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import cc.sylatro.app.capability.isoAt
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

object Battery {
    const val SAVER_KEY = "global:low_power"

    /**
     * One estimator for the whole process; every runtimeReport call, including the one inside
     * report, adds a sample to it.
     */
    private val runtime = BatteryRuntime()

    fun resetRuntime() {
        runtime.reset()
    }

    /**
     * Callers that already hold a broadcast pass it in to avoid a second sticky read; the default
     * reads a fresh one.
     */
    fun runtimeReport(app: Context, b: Intent? = sticky(app)): JSONObject {
        // Without a broadcast pct stays null; a missing level extra arrives as -1 and a missing
        // scale as 100 before BatteryRules.percent sees them.
        val pct = b?.let { BatteryRules.percent(it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)) }
        // Any non-zero EXTRA_PLUGGED source counts as plugged, and no broadcast counts as
        // unplugged.
        val plugged = (b?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // gaps between samples are real elapsed time.
        val estimate = runtime.observe(SystemClock.elapsedRealtime(), pct, plugged)
        return JSONObject()
            .put("status", estimate.status)
            .put("remaining_seconds", estimate.seconds ?: JSONObject.NULL)
            .put("lower_seconds", estimate.lowerSeconds ?: JSONObject.NULL)
            .put("upper_seconds", estimate.upperSeconds ?: JSONObject.NULL)
            .put("observed_seconds", estimate.observedSeconds)
            .put("drain_percent_per_hour", estimate.percentPerHour ?: JSONObject.NULL)
            .put("method", "recent_discharge_trend")
            .put("estimated", true)
            .put("note", "At recent usage; changes in workload, temperature or battery health change runtime. Range reflects 1% level resolution, not a guarantee. Learns after at least 10 minutes and 2% drain within the recent 2-hour window while unplugged; resets on charge, restart, rising level or gaps over 30 minutes.")
    }

    /**
     * Checked on every call rather than cached, so a grant made while the app runs shows up on the
     * next report.
     */
    fun saverControl(app: Context): Boolean =
        app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /** Polls battery saver up to 10 times, 100 ms apart, until it reports [want]; returns the state last read. */
    suspend fun settleSaver(app: Context, want: Boolean): Boolean {
        val pm = app.getSystemService(PowerManager::class.java)
        repeat(10) {
            // Returns as soon as the reported mode matches, e.g. after about 200 ms of delay if
            // the third poll agrees.
            if (pm.isPowerSaveMode == want) return want
            delay(100)
        }
        // After ten misses, roughly one second of waiting, the current state is returned even if
        // it still differs from want.
        return pm.isPowerSaveMode
    }

    /**
     * A null receiver registers nothing and just returns the last ACTION_BATTERY_CHANGED
     * broadcast, or null if none has been sent.
     */
    fun sticky(app: Context): Intent? =
        app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    fun reading(app: Context, b: Intent? = sticky(app)): BatteryRules.Reading {
        val pct = b?.let { BatteryRules.percent(it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)) }
        val plugged = (b?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val charging = b != null && b.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL
        val saver = app.getSystemService(PowerManager::class.java).isPowerSaveMode
        // Int.MIN_VALUE marks a missing temperature extra for BatteryRules.celsius.
        val temp = b?.let { BatteryRules.celsius(it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)) }
        return BatteryRules.Reading(pct, plugged, charging, saver, temp)
    }

    fun report(app: Context): JSONObject {
        // Read once so every field below and the nested estimated_runtime describe the same
        // broadcast.
        val b = sticky(app)
        val bm = app.getSystemService(BatteryManager::class.java)
        val pm = app.getSystemService(PowerManager::class.java)
        val plugged = b?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val cycles = if (Build.VERSION.SDK_INT >= 34 && b != null) {
            // EXTRA_CYCLE_COUNT is only read on API 34 and later; a missing extra yields -1, which
            // becomes null.
            b.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1).takeIf { it >= 0 }
        } else null
        // The platform returns a negative value when no charge time can be computed, and that
        // becomes null here.
        val chargeLeftMs = bm.computeChargeTimeRemaining().takeIf { it >= 0 }
        // A missing or unreadable setting leaves timeoutRaw null instead of throwing.
        val timeoutRaw = runCatching {
            Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        }.getOrNull()
        // Unknown values are written as JSON null rather than left out. Charge time goes from
        // milliseconds to whole seconds, e.g. 5,400,900 ms gives 5400. screen_timeout_never is
        // true only when the setting was read but timeoutSeconds returned null for it.
        return JSONObject()
            .put("as_of", isoAt(System.currentTimeMillis()))
            .put("percent", b?.let { BatteryRules.percent(it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)) } ?: JSONObject.NULL)
            .put("charging", plugged != 0)
            .put("status", BatteryRules.status(b?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1))
            .put("plugged", BatteryRules.plugged(plugged))
            .put("health", BatteryRules.health(b?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1))
            .put("present", b?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) ?: true)
            .put("technology", b?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("temperature_c", b?.let { BatteryRules.celsius(it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)) } ?: JSONObject.NULL)
            .put("voltage_v", b?.let { BatteryRules.volts(it.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)) } ?: JSONObject.NULL)
            .put("cycle_count", cycles ?: JSONObject.NULL)
            .put("charge_counter_mah", BatteryRules.micro(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)) ?: JSONObject.NULL)
            .put("current_now_ma", BatteryRules.micro(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)) ?: JSONObject.NULL)
            .put("current_average_ma", BatteryRules.micro(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)) ?: JSONObject.NULL)
            .put("current_sign", "Phone makers differ: on some, negative means discharging; on others, positive does")
            .put("charge_time_remaining_seconds", chargeLeftMs?.let { it / 1000 } ?: JSONObject.NULL)
            .put("estimated_runtime", runtimeReport(app, b))
            .put("battery_saver", pm.isPowerSaveMode)
            .put("thermal_status", BatteryRules.thermal(pm.currentThermalStatus))
            .put("sylatro_unrestricted", pm.isIgnoringBatteryOptimizations(app.packageName))
            .put("screen_timeout_seconds", timeoutRaw?.let { BatteryRules.timeoutSeconds(it) } ?: JSONObject.NULL)
            .put("screen_timeout_never", timeoutRaw?.let { BatteryRules.timeoutSeconds(it) } == null && timeoutRaw != null)
            .put("controls", JSONObject()
                .put("battery_saver", saverControl(app))
                .put("screen_timeout", android.provider.Settings.System.canWrite(app))
                .put("battery_saver_grant", if (saverControl(app)) JSONObject.NULL
                    else "Once, with the phone on USB: " + BatteryRules.grantCommand(app.packageName))
                .put("charge_limit", "not_available: Android has no public charge-limit setting; set it in the phone's own battery settings"))
            .put("alerts", JSONObject()
                .put("events", JSONArray(BatteryRules.EVENTS))
                .put("low_percent", BatteryRules.LOW)
                .put("critical_percent", BatteryRules.CRITICAL)
                .put("okay_percent", BatteryRules.OKAY)
                .put("hot_c", BatteryRules.HOT_C))
    }
}
