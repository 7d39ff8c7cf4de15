/*
 * Builds the list of SettingDef entries that the settings API exposes, checks one write against
 * one entry, and converts between the wire's units and Android's volume, brightness, Do Not
 * Disturb (DND), ringer and importance values. all() joins entries generated from the passed
 * switches, channels and permissions with the fixed list, picking fixed entries by their section
 * so each group lands in its place. parse() reads only a definition's type, enum, min and max and
 * keeps no state between calls. The conversion helpers depend only on their arguments: the numeric
 * ones clamp out-of-range input instead of rejecting it, while dndToFilter and ringerToMode throw
 * on an unknown name.
 */
package cc.sylatro.app.core

import android.app.NotificationManager
import android.media.AudioManager

/**
 * The catalogue of settings: every setting's key, type, description,
 * allowed values and lock. Feature switches, notification channels and
 * permissions are passed in; the rest of the catalogue is fixed.
 */
object SettingsCatalog {

    /**
     * all() sets the order of entries by concatenation and never reads this list; there
     * notifications come after phone, not before it as listed here.
     */
    val SECTIONS = listOf(
        "features", "listener", "privacy", "log", "alerts", "appearance",
        "speaker", "listening", "captures", "notifications", "phone",
        "android", "agent")

    /** The feature switch that guards the settings API; its own setting
     *  is locked by [SettingLock.GATE]. */
    const val GATE_SWITCH = "settings_api"

    /**
     * These are the allowed values of phone.dnd, and each has a branch in dndToFilter, which
     * throws for any name without one, so the two must change together.
     */
    val DND_MODES = listOf("off", "priority", "alarms", "none")
    /**
     * These are the allowed values of phone.ringer_mode; ringerToMode throws for any name missing
     * from its branches.
     */
    val RINGER_MODES = listOf("normal", "vibrate", "silent")
    /**
     * Each stream becomes an integer setting from 0 to 100; for example "ring" yields
     * phone.volume_ring, described as "Ring volume, percent".
     */
    val VOLUME_STREAMS = listOf("media", "ring", "alarm", "notification")

    /**
     * Enum, min and max stay at SettingDef's defaults, so parse() accepts only a real Boolean for
     * these keys.
     */
    private fun booleanSetting(key: String, description: String,
        lockedBy: SettingLock? = null) =
        SettingDef(key, "boolean", description, lockedBy = lockedBy)

    /**
     * Bounds are stored as Double so parse() can check integer and number settings with one range
     * test; 1024 and 65535 become 1024.0 and 65535.0, and rangeText prints them back as "from 1024
     * to 65535".
     */
    private fun integerSetting(key: String, description: String, min: Int,
        max: Int, lockedBy: SettingLock? = null) =
        SettingDef(key, "integer", description, null, min.toDouble(),
            max.toDouble(), lockedBy)

    /**
     * A choice is a "string" setting with an enum, and parse() rejects any text outside values.
     */
    private fun choiceSetting(key: String, description: String,
        values: List<String>, lockedBy: SettingLock? = null) =
        SettingDef(key, "string", description, values, lockedBy = lockedBy)

    /** One boolean per feature switch under the `features.` prefix; the
     *  gate switch is locked by GATE, the LAN and device-access switches
     *  by OWNER. */
    fun features(switches: List<Pair<String, String>>): List<SettingDef> =
        switches.map { (key, label) ->
            booleanSetting("features.$key", "Feature switch: $label",
                lockedBy = when {
                    // This branch is tested first, so the gate switch gets GATE even if its key
                    // were also added to the owner set below.
                    key == GATE_SWITCH -> SettingLock.GATE
                    // Any switch that is neither the gate nor in this set gets no lock.
                    key in setOf("lan_discovery", "lan_enrollment",
                        "lan_control", "app_device_access",
                        "lan_camera_audio", "lan_camera_speaker") -> SettingLock.OWNER
                    else -> null
                })
        }

    /** One importance choice per notification channel under the
     *  `notifications.` prefix, locked by ANDROID. */
    fun channels(ids: List<Pair<String, String>>): List<SettingDef> =
        ids.map { (id, name) ->
            choiceSetting("notifications.$id",
                "Notification channel \"${name}\": its importance",
                listOf("off", "min", "low", "default", "high"),
                SettingLock.ANDROID)
        }

    /** One boolean per permission under the `android.permission.` prefix,
     *  by short name, without duplicates and sorted; locked by ANDROID. */
    fun permissions(names: List<String>): List<SettingDef> =
        names.map { it.substringAfterLast('.') }.distinct().sorted().map { name ->
            booleanSetting("android.permission.$name",
                "Android permission $name granted", lockedBy = SettingLock.ANDROID)
        }

    /** The whole catalogue in section order: features, then the fixed
     *  settings outside android and agent, then channels, then the fixed
     *  android settings, then permissions, then agent. */
    fun all(switches: List<Pair<String, String>>, channels: List<Pair<String, String>>, permissions: List<String>): List<SettingDef> =
        features(switches) + fixed.filter { it.section != "android"
            && it.section != "agent" } + this.channels(channels) +
            fixed.filter { it.section == "android" } + this.permissions(permissions) +
            fixed.filter { it.section == "agent" }

    /**
     * Object properties initialise from top to bottom, so DND_MODES, RINGER_MODES and
     * VOLUME_STREAMS must stay declared above this list; placed below it, they would still be null
     * while it is built. filter keeps list order, so entries appear in all() in the order written
     * here within each section. The spread adds four volume settings between the ringer and
     * brightness entries.
     */
    val fixed: List<SettingDef> = listOf(
        // listener
        booleanSetting("listener.enabled",
            "Always-on listener: Corvel answers agents",
            SettingLock.DISCONNECTS),
        integerSetting("listener.port", "The port agents call",
            1024, 65535, SettingLock.DISCONNECTS),
        booleanSetting("listener.allow_internet_callbacks",
            "Callback URLs may be public HTTPS addresses, not only tailnet ones",
            SettingLock.OWNER),
        // privacy
        choiceSetting("privacy.log_visibility",
            "What other agents may read in the log: all, or only their own entries (agents with Agent Super Powers always see all)",
            listOf("all", "own")),
        booleanSetting("privacy.outbound_log",
            "Keep a log of everything the phone sends off the device (GET /v1/outbound); off records nothing new, kept entries stay readable"),
        booleanSetting("privacy.pause_external_calls",
            "Pause all external calls: Corvel's own calls to servers off the owner's network (Jev, Clef, the team backend, the relay, update checks, webhooks) are refused before they leave; tailnet callbacks still go",
            SettingLock.OWNER),
        booleanSetting("privacy.lockscreen_text",
            "Show question and notice text on the lock screen"),
        booleanSetting("privacy.speak_urgent_in_dnd",
            "Read urgent questions aloud even in Do Not Disturb"),
        booleanSetting("privacy.open_on_arrival",
            "Open Corvel over other apps when a question arrives (works once Android's \"Display over other apps\" is allowed, see android.display_over_apps)"),
        booleanSetting("privacy.crash_reports",
            "Send crash reports to the Corvel team"),
        booleanSetting("privacy.usage_tallies",
            "Send feature-use tallies (counts only) to the Corvel team; off deletes counts not yet sent"),
        booleanSetting("privacy.feedback_upload",
            "Send bug reports and feature requests to the Corvel team; off keeps unsent ones on the phone"),
        booleanSetting("privacy.remote_view",
            "Remote view: the owner watches agents' activity at corvel.example/watch, signed in with Google (one short line per action, never content); off deletes it on the server",
            SettingLock.OWNER),
        // log
        integerSetting("log.retention_entries",
            "Audit/agent entries kept; 0 = unlimited (default). Diagnostics are kept until app data is deleted",
            0, 100000),
        integerSetting("log.retention_days",
            "Audit/agent days kept; 0 = unlimited (default). Explicit entry and day limits apply independently",
            0, 365),
        // alerts
        choiceSetting("alerts.frequency", "Email alerts about agent activity",
            listOf("every", "hourly", "daily", "weekly", "none")),
        SettingDef("alerts.email", "string",
            "The address that gets email alerts, or null", lockedBy = SettingLock.OWNER),
        choiceSetting("alerts.state",
            "Whether corvel.example has confirmed alerts.email",
            listOf("none", "pending", "confirmed"), SettingLock.STATUS),

        // appearance
        choiceSetting("appearance.theme", "App theme",
            listOf("system", "light", "dark")),
        // speaker: one ceiling over everything an agent plays
        integerSetting("speaker.volume_ceiling",
            "Agents' audio never plays louder than this percent of the media volume",
            10, 100),
        // listening: wake words and sounds
        SettingDef("listening.wake_words", "array",
            "Wake words: [{phrase, agent_id, send_clip}]", lockedBy = SettingLock.OWNER),
        SettingDef("listening.sounds", "object",
            "Listen for any sounds: {agent_id, sensitivity, send_clip}, or null",
            lockedBy = SettingLock.OWNER),
        // captures
        booleanSetting("captures.agent_files",
            "Agents may save their captures to the phone's Downloads/Corvel folder (each picks with POST /v1/captures/storage)",
            SettingLock.OWNER),
        booleanSetting("captures.agent_upload",
            "Agents may upload their captures to their own URL (tailnet, or public HTTPS when listener.allow_internet_callbacks is on)",
            SettingLock.OWNER),
        integerSetting("captures.max_keep_minutes",
            "The longest an agent may keep a capture in memory, minutes",
            1, 10080, SettingLock.OWNER),
        booleanSetting("captures.any_agent_can_fetch",
            "Any agent with the capability may fetch any agent's captures (off: each agent only its own)",
            SettingLock.OWNER),
        booleanSetting("captures.owner_files",
            "The owner's copy: every capture also goes to Downloads/Corvel",
            SettingLock.OWNER),
        SettingDef("captures.owner_upload_url", "string",
            "The owner's upload URL for every capture, or null (shown only as set or not)",
            lockedBy = SettingLock.OWNER),

        // phone: DND, ringer, one volume per stream, then the screen
        choiceSetting("phone.dnd",
            "Do Not Disturb (needs android.dnd_access; none also mutes alarms)",
            DND_MODES),
        choiceSetting("phone.ringer_mode",
            "Ringer (needs android.dnd_access)", RINGER_MODES),
        *VOLUME_STREAMS.map { stream ->
            integerSetting("phone.volume_$stream",
                "${stream.replaceFirstChar { it.uppercase() }} volume, percent", 0, 100)
        }.toTypedArray(),
        SettingDef("phone.brightness", "number",
            "Screen brightness, 0.0-1.0 (needs android.modify_system_settings; turns automatic brightness off)",
            min = 0.0, max = 1.0),
        booleanSetting("phone.brightness_auto",
            "Automatic brightness (needs android.modify_system_settings)"),
        integerSetting("phone.screen_timeout_seconds",
            "Screen turns off after this many seconds idle (needs android.modify_system_settings). Phones set to never may report a larger value than you can set",
            15, 1800),
        booleanSetting("phone.auto_rotate",
            "Auto-rotate the screen (needs android.modify_system_settings)"),
        // android: read-only, as Android reports it
        booleanSetting("android.notifications",
            "Corvel may post notifications",
            SettingLock.ANDROID),
        booleanSetting("android.battery_unrestricted",
            "Corvel is exempt from battery optimisation",
            SettingLock.ANDROID),
        booleanSetting("android.display_over_apps",
            "\"Display over other apps\" allowed", SettingLock.ANDROID),
        booleanSetting("android.accessibility",
            "Corvel's Accessibility service is on", SettingLock.ANDROID),
        booleanSetting("android.notification_access",
            "Notification access granted", SettingLock.ANDROID),
        booleanSetting("android.dnd_access",
            "Do Not Disturb access granted", SettingLock.ANDROID),
        booleanSetting("android.modify_system_settings",
            "\"Modify system settings\" allowed", SettingLock.ANDROID),
        // agent: the calling agent's own profile and rights
        SettingDef("agent.name",
            "string",
            "Your self-supplied display name; edit it with POST /v1/agent/profile (separate from settings writes)",
            lockedBy = SettingLock.OWNER),
        booleanSetting("agent.fixer_mode",
            "You have Corvel Fixer Mode: every bug report, and moving them",
            SettingLock.OWNER),
        booleanSetting("agent.super_powers",
            "You have Agent Super Powers: ADB shell, changing settings, every agent's log",
            SettingLock.OWNER),
        SettingDef("agent.capabilities", "array",
            "Capabilities you may use, or null for all", lockedBy = SettingLock.OWNER),
    )

    /** The result of validating one write: Ok with the value, or Bad
     *  with a message that names the key. */
    sealed class Parsed {
        // The value is already converted: a Boolean, a String, an Int for integer settings, or a
        // Double for number settings.
        data class Ok(val value: Any) : Parsed()
        // The message is a whole sentence that begins with the setting's key, ready to show as it
        // stands.
        data class Bad(val message: String) : Parsed()
    }

    /** Validates one write against its definition; types other than
     *  boolean, integer, number and string can't be set. */
    fun parse(def: SettingDef, value: Any?): Parsed = when (def.type) {
        "boolean" -> if (value is Boolean) Parsed.Ok(value)
            else Parsed.Bad("${def.key} must be true or false.")
        "string" -> {
            // Only an actual String passes; a number such as 5 for a string setting is rejected,
            // not turned into text.
            val s = value as? String
            when {
                // For a choice setting the message also lists the values, e.g. "appearance.theme
                // must be text: one of system, light, dark."
                s == null -> Parsed.Bad(
                    "${def.key} must be text${def.enum?.let { ": one of ${it.joinToString(", ")}" } ?: ""}.")
                // The match is exact and case-sensitive, so "Dark" fails for appearance.theme.
                def.enum != null && s !in def.enum ->
                    Parsed.Bad("${def.key} must be one of ${def.enum.joinToString(", ")}.")
                else -> Parsed.Ok(s)
            }
        }
        "number", "integer" -> {
            // Any Number (Int, Long, Double and so on) is widened to Double, while text such as
            // "50" gives null and is rejected.
            val n = (value as? Number)?.toDouble()
            when {
                // NaN must be caught here because every comparison with NaN is false, so inRange
                // would let it through for a setting that has no bounds.
                n == null || n.isNaN() -> Parsed.Bad(
                    "${def.key} must be a ${if (def.type == "integer") "whole number" else "number"}${rangeText(def)}.")
                // For example 50.5 for speaker.volume_ceiling fails with "must be a whole number
                // from 10 to 100", while 50.0 passes and is returned as Int 50.
                def.type == "integer" && n % 1.0 != 0.0 ->
                    Parsed.Bad("${def.key} must be a whole number${rangeText(def)}.")
                // The range is checked after the type, so 80 for listener.port gives
                // "listener.port must be from 1024 to 65535."
                !inRange(def, n) -> Parsed.Bad("${def.key} must be${rangeText(def)}.")
                // For settings built by integerSetting the range check above keeps the value
                // within Int bounds, so toInt does not clip it.
                def.type == "integer" -> Parsed.Ok(n.toInt())
                else -> Parsed.Ok(n)
            }
        }
        else -> Parsed.Bad("${def.key} can't be set through the API.")
    }

    /**
     * Both bounds are inclusive, and a null bound leaves that side open.
     */
    private fun inRange(def: SettingDef, n: Double) =
        (def.min == null || n >= def.min) && (def.max == null || n <= def.max)

    /**
     * Text appears only when both bounds exist; phone.brightness gives " from 0 to 1". The leading
     * space lets callers append it straight after "must be".
     */
    private fun rangeText(def: SettingDef): String {
        val lo = def.min; val hi = def.max
        if (lo == null || hi == null) return ""
        // Whole values print without ".0", so 65535.0 becomes "65535" and 0.5 stays "0.5".
        fun fmt(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else "$v"
        return " from ${fmt(lo)} to ${fmt(hi)}"
    }

    // ---- platform-call translations -------------------------------------
    // Pure conversions between the wire's units and Android's.

    /** A 0-100 percent to an Android volume step. */
    fun percentToStep(percent: Int, maxStep: Int): Int =
        Math.round(percent.coerceIn(0, 100) * maxStep / 100.0)
            .toInt().coerceIn(0, maxStep)

    /** Android volume step to a 0-100 percent. */
    fun stepToPercent(step: Int, maxStep: Int): Int =
        if (maxStep > 0) Math.round(step.coerceIn(0, maxStep) * 100.0 / maxStep).toInt()
        else 0

    /**
     * Input is clamped to 0.0–1.0, scaled to 0–255, then floored at 1, so 0.0 gives level 1, not
     * 0, and 0.5 gives round(127.5) = 128.
     */
    fun brightnessToLevel(b: Double): Int =
        Math.round(b.coerceIn(0.0, 1.0) * 255).toInt().coerceIn(1, 255)
    /**
     * The result is rounded to two decimals: level 128 gives 128/255 ≈ 0.502, which becomes 0.5;
     * level 1 gives 0.0, so 0.0 survives a round trip through brightnessToLevel.
     */
    fun levelToBrightness(level: Int): Double =
        Math.round(level.coerceIn(0, 255) / 255.0 * 100) / 100.0

    /** DND mode names to Android's interruption filters. */
    fun dndToFilter(mode: String): Int = when (mode) {
        "off" -> NotificationManager.INTERRUPTION_FILTER_ALL
        "priority" -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
        "none" -> NotificationManager.INTERRUPTION_FILTER_NONE
        "alarms" -> NotificationManager.INTERRUPTION_FILTER_ALARMS
        else -> error(mode)
    }

    /**
     * Unlike dndToFilter, this never throws, so whatever Android reports always reads back as one
     * of the four DND_MODES.
     */
    fun filterToDnd(filter: Int): String = when (filter) {
        // The three named filters are the exact inverses of dndToFilter's branches for priority,
        // none and alarms.
        NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "priority"
        NotificationManager.INTERRUPTION_FILTER_NONE -> "none"
        NotificationManager.INTERRUPTION_FILTER_ALARMS -> "alarms"
        else -> "off" // ALL and any other filter read as off
    }

    /** Ringer names to Android's ringer modes. */
    fun ringerToMode(r: String): Int = when (r) {
        "silent" -> AudioManager.RINGER_MODE_SILENT
        "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
        "normal" -> AudioManager.RINGER_MODE_NORMAL
        else -> error(r)
    }

    /**
     * Any mode other than silent or vibrate reads as normal, so unlike ringerToMode this never
     * throws.
     */
    fun modeToRinger(m: Int): String = when (m) {
        // Silent and vibrate map back exactly as ringerToMode writes them, so they survive a round
        // trip.
        AudioManager.RINGER_MODE_SILENT -> "silent"
        AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
        else -> "normal"
    }

    /** Android importance to the wire importance. */
    fun importance(i: Int): String = when {
        // Importance at or below 0 reads as off, so IMPORTANCE_UNSPECIFIED (-1000) counts as off
        // as well as IMPORTANCE_NONE.
        i <= 0 -> "off"; i == 1 -> "min"; i == 2 -> "low"
        // Anything above 3 reads as high, so IMPORTANCE_MAX (5) shows as high; these names match
        // the enum of the notifications.* settings.
        i == 3 -> "default"; else -> "high"
    }
}
