/*
 * Reads and changes app settings identified by dotted keys such as "privacy.outbound_log". A key's
 * value can live in the app's settings object, in a private "settings" preferences file, in
 * Android system or secure settings, or in the audio and notification managers. defs builds the
 * catalog from the registry's switchable modules, the current notification channels and the module
 * permissions. describe combines one definition with read's current value and blocker's reason
 * into a single JSON object. apply routes a write by key prefix or exact key: phone settings go
 * through app.hardware.change, and app preferences are written directly.
 */
package cc.sylatro.app.capability

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.core.Agent
import cc.sylatro.app.core.CrashReports
import cc.sylatro.app.core.SettingDef
import cc.sylatro.app.core.SettingsCatalog
import cc.sylatro.app.feedback.FeedbackStatusSyncWorker
import cc.sylatro.app.feedback.FeedbackUploadWorker
import cc.sylatro.app.feedback.FeedbackUploader
import cc.sylatro.app.ui.home.UiActions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings over a tool call: read any value into JSON, or change one.
 */
class SettingsController(private val app: BridgeApp) {

    /**
     * These are getters, so each use fetches the preferences file or system service again; nothing
     * is cached in a field.
     */
    private val prefs get() = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /**
     * The `!!` throws if switchable() returns a module without a switch key. Each call queries the
     * channels and rebuilds the whole catalog, and def() does the same for a single lookup.
     */
    fun defs(): List<SettingDef> {
        val switches = app.registry.switchable().map { it.switchKey!! to it.title }
        val channels = channels().map { it.id to it.name.toString() }
        val perms = app.registry.modules.flatMap { it.permissions }
        return SettingsCatalog.all(switches, channels, perms).filter { available(it.key) }
    }

    /**
     * Returns null both for an unknown key and for a key that available() filtered out.
     */
    fun def(key: String): SettingDef? = defs().firstOrNull { it.key == key }

    /** Some settings only exist where their service is configured. */
    private fun available(key: String): Boolean = when (key) {
        "privacy.remote_view" -> FeedbackUploader.configured
        "privacy.feedback_upload" -> FeedbackUploader.configured
        "privacy.crash_reports" -> CrashReports.configured
        else -> true
    }

    /** Notification channels without the "miscellaneous" ones, sorted by id. */
    private fun channels(): List<NotificationChannel> =
        nm.notificationChannels.filter { !it.id.startsWith("miscellaneous") }.sortedBy { it.id }

    /**
     * Any unrecognised name falls back to the notification stream, so "phone.volume_xyz" reads and
     * writes the notification volume.
     */
    private fun streamOf(name: String): Int = when (name) {
        "ring" -> AudioManager.STREAM_RING
        "media" -> AudioManager.STREAM_MUSIC
        "alarm" -> AudioManager.STREAM_ALARM
        else -> AudioManager.STREAM_NOTIFICATION
    }

    /**
     * getInt throws when the setting is unset, and this returns the default instead. For example,
     * an unset screen timeout gives 30000 ms, which read reports as 30 seconds.
     */
    private fun system(key: String, default: Int): Int =
        runCatching { Settings.System.getInt(app.contentResolver, key) }.getOrDefault(default)

    /** Whether a colon-separated secure setting (an enabled-services list)
     *  names a component of this package. */
    private fun serviceOn(secureKey: String): Boolean {
        // A missing setting becomes "", which splits to a single empty entry that matches nothing,
        // so the result is false.
        val v = Settings.Secure.getString(app.contentResolver, secureKey).orEmpty()
        // Each entry has the form "package/class". For "pkg/.Svc:other/.Two" the prefixes are
        // "pkg" and "other", and the result is true when either one equals this app's package
        // name.
        return v.split(':').any { it.substringBefore('/') == app.packageName }
    }

    /**
     * Used by blocker to gate the DND and ringer writes, and read as "android.dnd_access".
     */
    fun dndAccess(): Boolean = nm.isNotificationPolicyAccessGranted

    fun canWriteSystem(): Boolean = Settings.System.canWrite(app)

    /** The current value of a setting, as a JSON-ready value. */
    fun read(key: String, agent: Agent?): Any {
        val s = app.settings
        // A key with no dot yields the whole key for both group and sub. Only the first dot splits
        // the key, so "notifications.a.b" looks up the channel "a.b".
        val group = key.substringBefore('.')
        val sub = key.substringAfter('.')
        // Read straight from the settings by name, without checking that a registry module has
        // this switch key.
        if (group == "features") return s.isOn(sub)
        if (group == "notifications") {
            // A channel id that no longer exists reads as JSON null.
            val ch = channels().firstOrNull { it.id == sub } ?: return JSONObject.NULL
            // When notifications are blocked for the whole app, every channel reads "off",
            // whatever its own importance.
            if (!NotificationManagerCompat.from(app).areNotificationsEnabled()) return "off"
            // Importance levels that SettingsCatalog cannot map read as null.
            return SettingsCatalog.importance(ch.importance) ?: JSONObject.NULL
        }
        // In the rest of the keys, the owner upload URL is reported only as "set" or null, never
        // as the URL itself. Malformed wake-word JSON reads as an empty array, and a blank or
        // malformed sounds config reads as null.
        return when (key) {
            "agent.name" -> agent?.name ?: JSONObject.NULL
            "agent.capabilities" -> agent?.caps?.sorted()?.let { JSONArray(it) } ?: JSONObject.NULL
            "agent.super_powers" -> agent?.superPowers ?: false
            "agent.fixer_mode" -> agent?.fixer ?: false
            "appearance.theme" -> s.appearance
            "listening.wake_words" -> try { JSONArray(s.wakeWords) } catch (_: Throwable) { JSONArray() }
            "listening.sounds" -> s.soundsConfig.ifBlank { null }
                ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject.NULL
            "alerts.frequency" -> s.alertFrequency
            "alerts.email" -> s.alertEmail ?: JSONObject.NULL
            "alerts.state" -> s.alertState
            "listener.enabled" -> s.listenerEnabled
            "listener.port" -> s.port
            "listener.allow_internet_callbacks" -> s.allowInternetCallbacks
            "privacy.log_visibility" -> s.logVisibility
            "privacy.outbound_log" -> s.outboundLog
            "privacy.speak_urgent_in_dnd" -> prefs.getBoolean("speak_urgent_in_dnd", false)
            "privacy.lockscreen_text" -> prefs.getBoolean("lockscreen_text", false)
            "privacy.open_on_arrival" -> prefs.getBoolean("open_on_arrival", true)
            "privacy.remote_view" -> app.remoteView.enabled
            "privacy.crash_reports" -> CrashReports.enabled(app)
            "privacy.usage_tallies" -> app.usage.enabled()
            "privacy.pause_external_calls" -> s.externalCallsPaused
            "privacy.feedback_upload" -> s.feedbackUpload
            "captures.any_agent_can_fetch" -> s.capturesShareAll
            "captures.owner_files" -> s.capturesOwnerFiles
            "captures.agent_files" -> s.capturesAgentFiles
            "captures.agent_upload" -> s.capturesAgentUpload
            "captures.owner_upload_url" -> if (s.capturesOwnerUploadUrl != null) "set" else JSONObject.NULL
            "captures.max_keep_minutes" -> s.capturesMaxKeepMinutes
            "phone.dnd" -> SettingsCatalog.filterToDnd(nm.currentInterruptionFilter)
            "phone.ringer_mode" -> SettingsCatalog.modeToRinger(audio.ringerMode)
            "phone.screen_timeout_seconds" ->
                system(Settings.System.SCREEN_OFF_TIMEOUT, 30_000) / 1000
            "phone.auto_rotate" ->
                system(Settings.System.ACCELEROMETER_ROTATION, 0) == 1
            "phone.brightness" ->
                SettingsCatalog.levelToBrightness(system(Settings.System.SCREEN_BRIGHTNESS, 128))
            "phone.brightness_auto" ->
                system(Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            "speaker.volume_ceiling" -> s.speakerCeiling
            "log.retention_days" -> s.retentionDays
            "log.retention_entries" -> s.retentionEntries
            "android.notification_access" ->
                serviceOn("enabled_notification_listeners")
            "android.accessibility" -> serviceOn("enabled_accessibility_services")
            "android.display_over_apps" -> Settings.canDrawOverlays(app)
            "android.dnd_access" -> dndAccess()
            "android.modify_system_settings" -> canWriteSystem()
            "android.notifications" -> app.captureNotificationsOn()
            "android.battery_unrestricted" ->
                app.getSystemService(PowerManager::class.java)
                    ?.isIgnoringBatteryOptimizations(app.packageName) == true
            else -> when {
                // A volume is reported as a percent computed from the current step and the
                // stream's maximum step.
                key.startsWith("phone.volume_") -> {
                    val stream = streamOf(key.removePrefix("phone.volume_"))
                    SettingsCatalog.stepToPercent(audio.getStreamVolume(stream), audio.getStreamMaxVolume(stream))
                }
                // permissions: whether the OS grants it now
                key.startsWith("android.permission.") ->
                    granted(app, "android.permission." + key.removePrefix("android.permission."))
                else -> JSONObject.NULL
            }
        }
    }

    /** Why the setting cannot be changed right now, or null when it can. */
    fun blocker(def: SettingDef): String? = when {
        // Only phone settings can be blocked. The controls switch is checked first, so with
        // controls off the reason is "controls_off" even when DND access is also missing.
        def.section == "phone" -> {
            when {
                !app.settings.isOn("controls") -> "controls_off"
                // DND and ringer need notification-policy access. Volumes need neither that nor
                // write-settings permission, and every other phone key needs write-settings.
                def.key == "phone.dnd" || def.key == "phone.ringer_mode" ->
                    if (dndAccess()) null else "dnd_access_off"
                // other phone settings, except volumes, are system settings
                !def.key.startsWith("phone.volume_") && !canWriteSystem() -> "write_settings_off"
                else -> null
            }
        }
        else -> null
    }

    /**
     * The setting as the wire sees it: its definition, its value as read for
     * [agent], and whether it can be written. [canWrite] says whether the caller
     * may write at all.
     */
    fun describe(def: SettingDef, agent: Agent?, canWrite: Boolean): JSONObject {
        // an explicit lock wins over what blocks the setting right now
        val lockedBy: String? = def.lock?.id ?: blocker(def)

        // If read throws, "value" becomes null rather than failing the whole description. For
        // integer settings, min and max are converted with toInt, so 0.0 is sent as 0. "writable"
        // requires the definition to be writable, no current blocker, and a caller that may write.
        return JSONObject()
            .put("key", def.key)
            .put("section", def.section)
            .put("type", def.type)
            .put("value", runCatching { read(def.key, agent) }.getOrDefault(JSONObject.NULL))
            .put("description", def.description)
            .also { if (def.enum != null) it.put("enum", JSONArray(def.enum)) }
            .also { def.min?.let { m -> it.put("min", if (def.type == "integer") m.toInt() else m) } }
            .also { def.max?.let { m -> it.put("max", if (def.type == "integer") m.toInt() else m) } }
            .put("writable", def.writable && blocker(def) == null && canWrite)
            .also {
                // "locked_reason" and "why" appear only when the setting has an explicit lock or a
                // current blocker.
                if (lockedBy != null) {
                    it.put("locked_reason", lockedBy)
                    // The lock's own text is used first. Otherwise the code is translated by
                    // blockerWhy, which returns unrecognised codes unchanged.
                    it.put("why", def.lock?.why ?: blockerWhy(lockedBy))
                }
            }
    }

    /**
     * Maps the codes that blocker() returns to text for the caller. Any other string is returned
     * as given.
     */
    fun blockerWhy(b: String): String = when (b) {
        "controls_off" -> "Phone controls is switched off on the phone (features.controls)."
        "dnd_access_off" ->
            "Sylatro doesn't have Do Not Disturb access (android.dnd_access). The owner grants it in Sylatro under More > Software access > Device tools and additional access."
        "write_settings_off" ->
            "Sylatro isn't allowed to modify system settings (android.modify_system_settings). The owner grants it in Sylatro under More > Software access > Device tools and additional access."
        else -> b
    }

    /**
     * One change, routed to where it is owned.
     */
    fun apply(key: String, value: Any, by: String = "owner") {
        // Each branch casts value to the type the key expects, so a wrong type throws
        // ClassCastException; integer keys need an Int. An unmatched key throws
        // IllegalStateException from error().
        val s = app.settings
        when {
            key.startsWith("features.") -> {
                // first() throws NoSuchElementException when no switchable module has this switch
                // key.
                val cap = app.registry.switchable().first { it.switchKey == key.removePrefix("features.") }
                UiActions.setSwitch(app, cap, value as Boolean)
            }
            key == "privacy.log_visibility" -> s.logVisibility = value as String
            key == "privacy.outbound_log" -> s.setOutboundLog(value as Boolean, by)
            key == "privacy.lockscreen_text" -> prefs.edit().putBoolean("lockscreen_text", value as Boolean).apply()
            key == "privacy.speak_urgent_in_dnd" -> prefs.edit().putBoolean("speak_urgent_in_dnd", value as Boolean).apply()
            key == "privacy.open_on_arrival" -> prefs.edit().putBoolean("open_on_arrival", value as Boolean).apply()
            key == "privacy.crash_reports" -> setCrashReports(value as Boolean)
            key == "privacy.usage_tallies" -> app.usage.setEnabled(value as Boolean)
            key == "privacy.feedback_upload" -> setFeedbackUpload(value as Boolean)
            key == "log.retention_entries" -> s.retentionEntries = value as Int
            key == "log.retention_days" -> s.retentionDays = value as Int
            key == "alerts.frequency" -> {
                s.alertFrequency = value as String
                // poke runs on a new thread, and any exception it throws is discarded.
                Thread { runCatching { app.alerts.poke() } }.start()
            }
            key == "appearance.theme" -> setAppearance(value as String)
            key == "speaker.volume_ceiling" -> s.speakerCeiling = value as Int
            key == "phone.dnd" ->
                app.hardware.change(mapOf("dnd" to SettingsCatalog.dndToFilter(value as String)), null)
            key == "phone.ringer_mode" ->
                app.hardware.change(mapOf("ringer" to SettingsCatalog.ringerToMode(value as String)), null)
            key.startsWith("phone.volume_") -> {
                val stream = streamOf(key.removePrefix("phone.volume_"))
                // The percent is converted to a step using the stream's current maximum, the
                // reverse of the conversion read uses.
                val step = SettingsCatalog.percentToStep(value as Int, audio.getStreamMaxVolume(stream))
                app.hardware.change(mapOf("volume:$stream" to step), null)
            }
            // linkedMapOf keeps insertion order, so the manual-mode entry comes before the level
            // entry in the map passed to change.
            key == "phone.brightness" ->
                // Writing a level also switches automatic brightness off.
                app.hardware.change(linkedMapOf(
                    Settings.System.SCREEN_BRIGHTNESS_MODE to Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                    Settings.System.SCREEN_BRIGHTNESS to SettingsCatalog.brightnessToLevel(value as Double)
                ), null)
            key == "phone.brightness_auto" ->
                app.hardware.change(mapOf(Settings.System.SCREEN_BRIGHTNESS_MODE to
                    if (value as Boolean) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL), null)
            // Seconds are stored as milliseconds, so 60 becomes 60000.
            key == "phone.screen_timeout_seconds" ->
                app.hardware.change(mapOf(Settings.System.SCREEN_OFF_TIMEOUT to (value as Int) * 1000), null)
            key == "phone.auto_rotate" ->
                app.hardware.change(mapOf(Settings.System.ACCELEROMETER_ROTATION to
                    if (value as Boolean) 1 else 0), null)
            else -> error("No way to apply $key")
        }
    }

    /** Stores the choice and starts or stops crash reporting. */
    fun setCrashReports(on: Boolean) {
        // The choice is stored inverted, under "crash_reports_off".
        prefs.edit().putBoolean("crash_reports_off", !on).apply()
        if (on) CrashReports.start(app) else CrashReports.stop()
    }

    /**
     * Turning uploads on queues the upload worker and runs a status sync at once. Turning them off
     * stops pending uploads on a new thread, and any failure there is discarded.
     */
    fun setFeedbackUpload(on: Boolean) {
        app.settings.feedbackUpload = on
        if (on) {
            FeedbackUploadWorker.enqueue(app)
            FeedbackStatusSyncWorker.runNow(app)
        } else {
            Thread { runCatching { app.feedback.stopPendingUploads() } }.start()
        }
    }

    /** Stores the theme and applies it at once. */
    fun setAppearance(theme: String) {
        // The theme is stored before applyAppearance is called.
        app.settings.appearance = theme
        app.applyAppearance()
    }

    /** A value as text for a tool result; an unset value reads as "none". */
    fun show(v: Any?): String = when {
        // Only Boolean values equal true or false, so other types fall through to toString.
        v == true -> app.getString(R.string.home_on)
        v == false -> app.getString(R.string.home_off)
        // JSONObject.NULL, which read returns for unset values, is also shown as "none".
        v == null || v == JSONObject.NULL -> "none"
        else -> v.toString()
    }
}
