package cc.sylatro.app.core

import android.content.Context
import android.content.SharedPreferences
import cc.sylatro.app.capture.CaptureRules
import cc.sylatro.app.log.LogStore

/**
 * Simple typed wrapper over SharedPreferences. Every setting has a default, and every change that
 * matters to the UI notifies the registered listeners.
 */
class Settings(context: Context) {

    // Every read and write goes through this single SharedPreferences; changed() notifies the
    // in-process listeners registered below.
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    // Snapshot under a lock so a listener added or removed while others are being notified can't
    // cause a ConcurrentModificationException.
    private val listeners = mutableListOf<() -> Unit>()
    fun addListener(l: () -> Unit) { synchronized(listeners) { listeners.add(l) } }
    fun removeListener(l: () -> Unit) { synchronized(listeners) { listeners.remove(l) } }
    /**
     * Listeners run on a copy and outside the lock, so one that removes itself still runs this
     * round, and one added during notification first runs on the next change.
     */
    private fun changed() { synchronized(listeners) { listeners.toList() }.forEach { it() } }

    // Kill-switches: per-skill map persisted as switch_<key>=<bool>. Default OFF so nothing runs
    // until the owner turns it on. The master listener flag is separate and also default OFF.
    var onSwitch: ((key: String, on: Boolean) -> Unit)? = null

    /**
     * A key that was never set reads as off.
     */
    fun isOn(switchKey: String): Boolean = prefs.getBoolean("switch_$switchKey", false)

    fun setOn(switchKey: String, on: Boolean) {
        prefs.edit().putBoolean("switch_$switchKey", on).apply()
        // This fires even when the value didn't change, unlike setOutboundLog. The in-memory prefs
        // are already updated by apply(), so isOn() inside the callback returns the new value.
        onSwitch?.invoke(switchKey, on)
        changed()
    }

    var listenerEnabled: Boolean
        get() = prefs.getBoolean("listener", false)
        set(v) { prefs.edit().putBoolean("listener", v).apply(); changed() }

    // Panic mode: pauses outbound calls. Distinct from listenerEnabled. Default off.
    var externalCallsPaused: Boolean
        get() = prefs.getBoolean("external_calls_paused", false)
        set(v) { prefs.edit().putBoolean("external_calls_paused", v).apply(); changed() }

    /**
     * Unlike the other numeric settings, the port is stored exactly as given, with no range check.
     */
    var port: Int
        get() = prefs.getInt("port", 8734)
        set(v) { prefs.edit().putInt("port", v).apply(); changed() }

    // --- outbound log capture (owner toggle; default ON) ----------------------------------------
    // Each actual change records when it happened and who made it.
    val outboundLog: Boolean
        get() = prefs.getBoolean(OUTBOUND_LOG_PREF, true)

    fun setOutboundLog(on: Boolean, by: String) {
        // A no-op toggle returns here, so the timestamp and actor record only real changes.
        // Because the default is true, setting true on a fresh install leaves outboundLogChanged
        // null.
        if (on == outboundLog) return
        prefs.edit()
            .putBoolean(OUTBOUND_LOG_PREF, on)
            .putLong("outbound_log_changed_at", System.currentTimeMillis())
            .putString("outbound_log_changed_by", by)
            .apply()
        changed()
    }

    // (timestamp-millis, actor) of the last outbound-log toggle, or null if never changed.
    val outboundLogChanged: Pair<Long, String>?
        get() {
            // A missing timestamp reads as 0 and counts as never changed. If the actor is missing,
            // "owner" is reported.
            val at = prefs.getLong("outbound_log_changed_at", 0L).takeIf { it > 0 } ?: return null
            return at to (prefs.getString("outbound_log_changed_by", null) ?: "owner")
        }

    // --- log visibility (default "all") ----------------------------------------------------------
    var logVisibility: String
        get() = prefs.getString("log_visibility", "all") ?: "all"
        set(v) { prefs.edit().putString("log_visibility", v).apply(); changed() }

    // --- retention prefs ---------------------------------------------------------------------------
    // Both default to 0.
    var retentionEntries: Int
        get() = prefs.getInt("retention_entries", 0)
        set(v) { prefs.edit().putInt("retention_entries", v.coerceIn(0, 100_000)).apply(); changed() }
    /**
     * Values are clamped to 0..365, so 400 is stored as 365 and -5 as 0. Entries are clamped the
     * same way to 0..100000.
     */
    var retentionDays: Int
        get() = prefs.getInt("retention_days", 0)
        set(v) { prefs.edit().putInt("retention_days", v.coerceIn(0, 365)).apply(); changed() }

    // --- appearance (default "system") ------------------------------------------------------------
    var appearance: String
        get() = prefs.getString("appearance", "system") ?: "system"
        set(v) { prefs.edit().putString("appearance", v).apply(); changed() }

    // --- speaker volume ceiling ---------------------------------------------------------------
    var speakerCeiling: Int // percent, clamped to 10..100
        get() = prefs.getInt("speaker_ceiling", 70)
        set(v) { prefs.edit().putInt("speaker_ceiling", v.coerceIn(10, 100)).apply(); changed() }

    // --- feedback submission toggle (stored inverted so the default is on) --------------------
    var feedbackUpload: Boolean
        get() = !prefs.getBoolean("feedback_upload_off", false)
        set(v) { prefs.edit().putBoolean("feedback_upload_off", !v).apply(); changed() }

    // --- allow internet callbacks: single global gate. Default OFF.
    var allowInternetCallbacks: Boolean
        get() = prefs.getBoolean(PREF_INTERNET_CALLBACKS, false)
        set(v) { prefs.edit().putBoolean(PREF_INTERNET_CALLBACKS, v).apply(); changed() }

    // --- alert delivery frequency. "none" is the default.
    var alertFrequency: String
        get() = prefs.getString("alert_frequency", "none") ?: "none"
        set(v) { prefs.edit().putString("alert_frequency", v).apply(); changed() }

    /** Whether an alert frequency has ever been stored explicitly. Disambiguates the default
     *  "none" from an explicitly chosen "none". */
    val alertFrequencyChosen: Boolean
        get() = prefs.contains("alert_frequency")

    // --- email alert state ----------------------------------------------------------------------
    // Timestamps in millis; 0 = not set.
    var emailGraceStartedAt: Long
        get() = prefs.getLong("email_grace_started_at", 0L)
        set(v) { prefs.edit().putLong("email_grace_started_at", v).apply() }
    /**
     * Like emailGraceStartedAt and firstRunDone, this setter never calls changed(), so listeners
     * are not told about it.
     */
    var emailVerifiedAt: Long
        get() = prefs.getLong("email_verified_at", 0L)
        set(v) { prefs.edit().putLong("email_verified_at", v).apply() }
    // The owner's alert destination, or null if unset.
    var alertEmail: String?
        get() = prefs.getString("alert_email", null)
        set(v) { prefs.edit().putString("alert_email", v).apply(); changed() }
    // Alert email verification state; default "none".
    var alertState: String
        get() = prefs.getString("alert_state", "none") ?: "none"
        set(v) { prefs.edit().putString("alert_state", v).apply(); changed() }
    // Wake words as a JSON array string; default "[]".
    var wakeWords: String
        get() = prefs.getString("wake_words", "[]") ?: "[]"
        set(v) { prefs.edit().putString("wake_words", v).apply(); changed() }
    // Sound tag configuration string; default "".
    var soundsConfig: String
        get() = prefs.getString("sounds_config", "") ?: ""
        set(v) { prefs.edit().putString("sounds_config", v).apply(); changed() }

    // --- capture owner policy ---------------------------------------------------------------------
    // true = allow agent local-file capture. Stored INVERTED so the default is true (same
    // discipline as feedbackUpload).
    var capturesAgentFiles: Boolean
        get() = !prefs.getBoolean("captures_agent_files_off", false)
        set(v) { prefs.edit().putBoolean("captures_agent_files_off", !v).apply(); changed() }
    // true = allow agent upload transport. Stored inverted; default true.
    var capturesAgentUpload: Boolean
        get() = !prefs.getBoolean("captures_agent_upload_off", false)
        set(v) { prefs.edit().putBoolean("captures_agent_upload_off", !v).apply(); changed() }
    // agent retention cap in minutes (default 24 h, clamped here to 1 min..7 d).
    var capturesMaxKeepMinutes: Int
        get() = prefs.getInt("captures_max_keep_minutes", 1440)
        set(v) { prefs.edit().putInt("captures_max_keep_minutes", v.coerceIn(1, 10080)).apply(); changed() }
    // master "share ALL captures" toggle. Default OFF.
    var capturesShareAll: Boolean
        get() = prefs.getBoolean("captures_share_all", false)
        set(v) { prefs.edit().putBoolean("captures_share_all", v).apply(); changed() }
    // OWNER-initiated local-file transport. Default OFF.
    var capturesOwnerFiles: Boolean
        get() = prefs.getBoolean("captures_owner_files", false)
        set(v) { prefs.edit().putBoolean("captures_owner_files", v).apply(); changed() }
    // OWNER-configured custom upload URL; blank is stored and read back as null.
    var capturesOwnerUploadUrl: String?
        get() = prefs.getString("captures_owner_upload_url", null)?.takeIf { it.isNotBlank() }
        set(v) { prefs.edit().putString("captures_owner_upload_url", v?.ifBlank { null }).apply(); changed() }
    // Assembled capture policy; Settings stays the single source of truth for pref keys.
    fun capturePolicy() = CaptureRules.OwnerPolicy(
        capturesAgentFiles,
        capturesAgentUpload,
        capturesMaxKeepMinutes,
        capturesShareAll,
        capturesOwnerFiles,
        capturesOwnerUploadUrl,
    )

    // --- first-run wizard gate --------------------------------------------------------------------
    var firstRunDone: Boolean
        get() = prefs.getBoolean("first_run_done", false)
        set(v) { prefs.edit().putBoolean("first_run_done", v).apply() }

    /**
     * Values are read at call time. Changes made after this call are not seen by the returned
     * Retention.
     */
    fun retention() = LogStore.Retention(retentionEntries, retentionDays)

    /**
     * Agents live in their own "agents" prefs file as one JSON string. Every object returned here
     * reads and writes that same key, and saving never notifies Settings listeners.
     */
    fun agentStorage(context: Context): AgentStorage = object : AgentStorage {
        private val p = context.getSharedPreferences("agents", Context.MODE_PRIVATE)
        // This returns null until save() has been called at least once.
        override fun load(): String? = p.getString("agents", null)
        override fun save(json: String) { p.edit().putString("agents", json).apply() }
    }

    /**
     * EXTERNAL_PAUSED_PREF must stay equal to the literal key in externalCallsPaused. If only one
     * of them changes, readers of the constant and the property see different prefs.
     */
    companion object {
        // Pref-key constants so every component reads/writes the same key.
        /** Master "allow internet callbacks" gate. */
        const val PREF_INTERNET_CALLBACKS = "allow_internet_callbacks"
        /** Owner outbound-log flag (default ON). */
        const val OUTBOUND_LOG_PREF = "outbound_log"
        /** Owner panic-mode flag (default off). */
        const val EXTERNAL_PAUSED_PREF = "external_calls_paused"
    }
}
