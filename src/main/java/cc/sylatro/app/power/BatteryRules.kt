/*
 * Converts raw battery, charger and thermal codes into lowercase labels and plain numbers, with
 * null standing for unknown values. It also turns pairs of classified readings into event names.
 * The caller seeds a Latch with initial(), then passes each new Reading, the previous Reading and
 * the last returned Latch to transitions(). Low, critical and hot events fire once and fire again
 * only after the latch is cleared.
 */
package cc.sylatro.app.power

import android.os.BatteryManager
import android.os.PowerManager

/**
 * Pure battery value transformations and one-shot event edges.
 *
 * Events consume already-classified samples and latch one-shot edges.
 */
object BatteryRules {
    const val LOW = 15
    const val CRITICAL = 5
    const val OKAY = 20
    const val HOT_C = 45.0
    const val COOL_C = 40.0
    const val TIMEOUT_MIN_S = 15
    const val TIMEOUT_MAX_S = 1800

    /**
     * Lists every event name that transitions can emit.
     */
    val EVENTS = listOf(
        "battery.low", "battery.critical", "battery.okay",
        "battery.charging_started", "battery.charging_stopped", "battery.full",
        "battery.saver_on", "battery.saver_off", "battery.hot", "battery.cooled",
    )

    fun status(code: Int) = when (code) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
        BatteryManager.BATTERY_STATUS_FULL -> "full"
        else -> "unknown"
    }

    fun health(code: Int) = when (code) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "good"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
        BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "over_voltage"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "failure"
        BatteryManager.BATTERY_HEALTH_COLD -> "cold"
        else -> "unknown"
    }

    /**
     * When several plug bits are set, the first match in this order wins, so wireless plus USB
     * gives "wireless".
     */
    fun plugged(bits: Int) = when {
        bits and BatteryManager.BATTERY_PLUGGED_WIRELESS != 0 -> "wireless"
        bits and BatteryManager.BATTERY_PLUGGED_AC != 0 -> "ac"
        bits and BatteryManager.BATTERY_PLUGGED_USB != 0 -> "usb"
        bits and BatteryManager.BATTERY_PLUGGED_DOCK != 0 -> "dock"
        else -> "none"
    }

    fun thermal(code: Int) = when (code) {
        PowerManager.THERMAL_STATUS_NONE -> "none"
        PowerManager.THERMAL_STATUS_LIGHT -> "light"
        PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
        PowerManager.THERMAL_STATUS_SEVERE -> "severe"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
        else -> "unknown"
    }

    /**
     * Integer division then clamping, so level 37 with scale 50 gives 74, and a level above scale
     * caps at 100.
     */
    fun percent(level: Int, scale: Int) =
        if (level < 0 || scale <= 0) null else (level * 100 / scale).coerceIn(0, 100)

    /** Integer.MIN_VALUE marks an unknown temperature. */
    fun celsius(tenths: Int) = if (tenths == Int.MIN_VALUE) null else tenths / 10.0
    /**
     * A reading of 3850 gives 3.85. Zero or negative input is treated as unknown.
     */
    fun volts(millivolts: Int) = if (millivolts <= 0) null else millivolts / 1000.0

    /**
     * Both the Long and Int minimum values count as unknown, because Int inputs are widened before
     * this check.
     */
    fun property(v: Long): Long? =
        if (v == Long.MIN_VALUE || v == Int.MIN_VALUE.toLong()) null else v

    /**
     * Divides by 1000 with truncation, so 1_500_000 gives 1500. Unknown values stay null.
     */
    fun micro(v: Int): Long? = property(v.toLong())?.div(1000)

    data class Reading(
        val percent: Int?,
        val charging: Boolean,
        val full: Boolean,
        val powerSave: Boolean,
        val celsius: Double?,
    )

    /** One-shot event latches. */
    data class Latch(val low: Boolean = false, val critical: Boolean = false, val hot: Boolean = false)

    /**
     * Latches every condition that already holds, so the first transitions call does not report a
     * low or hot state that was already present. This check ignores charging.
     */
    fun initial(r: Reading) =
        Latch(low = r.percent != null && r.percent <= LOW,
            critical = r.percent != null && r.percent <= CRITICAL,
            hot = r.celsius != null && r.celsius >= HOT_C)

    /**
     * Charging, full and saver edges compare only prev and now. Level and temperature events
     * depend on the latch, which the caller must store and pass back.
     */
    fun transitions(prev: Reading, now: Reading, latch: Latch): Pair<List<String>, Latch> {
        val out = ArrayList<String>()
        var l = latch
        if (now.charging != prev.charging)
            out += if (now.charging) "battery.charging_started" else "battery.charging_stopped"
        if (now.full && !prev.full) out += "battery.full"
        if (now.powerSave != prev.powerSave) out += if (now.powerSave) "battery.saver_on" else "battery.saver_off"
        now.percent?.let { p ->
            if (l.low && p >= OKAY) { out += "battery.okay"; l = l.copy(low = false, critical = false) }
            // Critical also sets the low latch, so a drop from 30 straight to 4 fires only
            // "battery.critical", and a later reading of 10 fires nothing.
            if (!now.charging && !l.critical && p <= CRITICAL) {
                out += "battery.critical"; l = l.copy(low = true, critical = true)
            } else if (!now.charging && !l.low && p <= LOW) {
                out += "battery.low"; l = l.copy(low = true)
            }
        }
        // Hot fires at 45 °C or above and cooled fires at 40 °C or below. Between those values the
        // latch keeps its state.
        now.celsius?.let { t ->
            if (!l.hot && t >= HOT_C) { out += "battery.hot"; l = l.copy(hot = true) }
            else if (l.hot && t <= COOL_C) { out += "battery.cooled"; l = l.copy(hot = false) }
        }
        return out to l
    }

    /**
     * Values from 1 ms up to one day minus 1 ms are accepted and truncated, so 90_500 gives 90.
     */
    fun timeoutSeconds(ms: Int) = if (ms <= 0 || ms >= 86_400_000) null else ms / 1000
    fun grantCommand(packageName: String) =
        "adb shell pm grant $packageName android.permission.WRITE_SECURE_SETTINGS"

}
