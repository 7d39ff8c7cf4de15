/*
 * Builds the JSON diagnostic payloads attached to feedback. build() gathers app version, OS build
 * fields, screen and listener state, switch settings and a nested hardware profile from device().
 * agentInfo() describes one agent and filters its self-reported metadata, and recentLog() returns
 * a capped slice of audit and diagnostic log rows. Each method reads the shared BridgeApp at call
 * time, so no call order is needed. Missing values are written as JSONObject.NULL rather than
 * null, so the key stays in the output with a JSON null.
 */
package cc.sylatro.app.feedback

import android.os.Build
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.log.Redactor
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/**
 * The diagnostic context bundle: app environment, a device profile,
 * agent metadata and a slice of the local log.
 */
object FeedbackContext {
    /**
     * Upper bound on how many keys of an agent's extra object agentInfo looks at; the cap applies
     * before filtering, so keys that get skipped still use up slots.
     */
    private const val AGENT_INFO_KEYS = 20

    fun build(
        app: BridgeApp,
        screen: String?,
        screenContext: String?,
        captureSource: String,
    ): JSONObject {
        // The listener state is read once, so the listener object and the tailscale field come
        // from the same snapshot; tailscale is "connected" whenever boundTo is non-empty.
        val state = app.listener.value
        // The device profile is wrapped in runCatching, so any exception while collecting it
        // becomes {"error": <exception simple name>} instead of failing the whole bundle.
        return JSONObject()
            .put("app_version", appVersion(app))
            .put("version_code", app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode)
            // Build provenance.
            .put("git_commit", "8c82560e38e1")
            .put("dirty_build", false)
            .put("build_type", "release")
            .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
            .put("android_version", Build.VERSION.RELEASE)
            .put("api_level", Build.VERSION.SDK_INT)
            .put("security_patch", Build.VERSION.SECURITY_PATCH)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("screen", screen ?: JSONObject.NULL)
            // Live view context, redacted and capped.
            .put("screen_context", screenContext?.let { Redactor.string(it, FeedbackLimits.CONTEXT_MAX) } ?: JSONObject.NULL)
            .put("listener", state.let {
                JSONObject()
                    .put("running", it.running)
                    .put("listening", it.listening)
                    .put("camera_ready", it.cameraReady)
                    .put("mic_ready", it.micReady)
                    .put("bind_error", it.bindError ?: JSONObject.NULL)
            })
            .put("tailscale", if (state.boundTo.isNotEmpty()) "connected" else "not connected")
            .put("switches", JSONObject().apply {
                // Maps each switchable entry's id to its enabled flag; when two entries share an
                // id, the later one overwrites the earlier.
                app.registry.switchable().forEach { put(it.id, it.enabled) }
            })
            .put("agent_count", app.agents.count)
            .put("capture_source", captureSource)
            // Which build emitted this.
            .put("application_id", app.packageName)
            .put("device", runCatching { device(app) }.getOrElse { JSONObject().put("error", it.javaClass.simpleName) })
    }

    /** Hardware & environment profile. No unique identifiers (no IMEI,
     *  serial, advertising-id); coarse network type only. */
    private fun device(app: BridgeApp): JSONObject {
        val am = app.getSystemService(android.app.ActivityManager::class.java)
        val mem = android.app.ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val stat = android.os.StatFs(app.filesDir.absolutePath)
        // A null receiver returns the last sticky battery intent without registering anything; if
        // none is available, level stays -1 and scale 100.
        val battery = app.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
        // -1 marks an unknown level and is later written as JSON null; otherwise percent is level
        // * 100 / scale in integer division, e.g. level 45 and scale 50 give 90.
        val level = battery?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100) ?: 100
        val pm = app.getSystemService(android.os.PowerManager::class.java)
        val metrics = app.resources.displayMetrics
        val cfg = app.resources.configuration
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        // Checks run in order and the first match wins, so a network with both Wi-Fi and cellular
        // transports reports wifi; a missing manager or no active network gives "none".
        val net = when {
            caps == null -> "none"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        val pkgInfo = app.packageManager.getPackageInfo(app.packageName, 0)
        // API 30+ uses getInstallSourceInfo, older levels the deprecated call; any exception gives
        // null, written as JSON null.
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= 30)
                app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName
            else @Suppress("DEPRECATION") app.packageManager.getInstallerPackageName(app.packageName)
        }.getOrNull()
        // Byte counts become MB by integer division by 1048576, which truncates, so 3,500,000,000
        // bytes gives 3337. dark_mode masks uiMode to its night bits before comparing. uptime_min
        // is elapsedRealtime, which includes deep sleep, in whole minutes. soc is filled only on
        // API 31+.
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("device", Build.DEVICE)
            .put("product", Build.PRODUCT)
            .put("hardware", Build.HARDWARE)
            .put("soc", if (Build.VERSION.SDK_INT >= 31) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else JSONObject.NULL)
            .put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
            .put("build_id", Build.ID)
            .put("build_fingerprint", Build.FINGERPRINT)
            .put("android_codename", Build.VERSION.CODENAME)
            .put("incremental", Build.VERSION.INCREMENTAL)
            .put("ram_total_mb", mem.totalMem / 1048576)
            .put("ram_available_mb", mem.availMem / 1048576)
            .put("low_memory", mem.lowMemory)
            .put("storage_free_mb", stat.availableBytes / 1048576)
            .put("storage_total_mb", stat.totalBytes / 1048576)
            .put("battery_percent", if (level >= 0) level * 100 / scale else JSONObject.NULL)
            .put("charging", (battery?.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
            .put("power_save", pm?.isPowerSaveMode ?: JSONObject.NULL)
            .put("ignoring_battery_optimizations",
                pm?.isIgnoringBatteryOptimizations(app.packageName) ?: JSONObject.NULL)
            .put("screen_px", "${metrics.widthPixels}x${metrics.heightPixels}")
            .put("density_dpi", metrics.densityDpi)
            .put("font_scale", cfg.fontScale)
            .put("dark_mode", cfg.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)
            .put("timezone", TimeZone.getDefault().id)
            .put("uptime_min", android.os.SystemClock.elapsedRealtime() / 60000)
            .put("network", net)
            .put("installer", installer ?: JSONObject.NULL)
            .put("first_install", isoAt(pkgInfo.firstInstallTime))
            .put("last_update", isoAt(pkgInfo.lastUpdateTime))
    }

    /** Sanitized agent metadata. `reported` keeps only string, number and
     *  boolean fields, with capped key and value lengths. */
    fun agentInfo(
        app: BridgeApp,
        agentId: String,
        userAgent: String?,
        /** The agent's own reported metadata; a non-blank model/harness
         *  in it overrides the stored one. */
        extra: JSONObject?,
    ): JSONObject {
        // An unknown agentId gives null here, so the stored fields fall back to JSON null, false
        // or 0, while id, user_agent and reported still carry data.
        val agent = app.agents.get(agentId)
        // user_agent keeps only printable ASCII (0x20 to 0x7e) and then takes 200 characters, so
        // removed control characters don't count toward the limit: "Bot\tv1" becomes "Botv1". A
        // model timestamp of 0 or below is written as JSON null.
        val out = JSONObject()
            .put("id", agentId)
            .put("name", agent?.name ?: JSONObject.NULL)
            .put("connection", agent?.connection?.id ?: JSONObject.NULL)
            .put("developer", agent?.fixer ?: false) // same value as fixer_mode
            .put("fixer_mode", agent?.fixer ?: false)
            .put("super_powers", agent?.superPowers ?: false)
            .put("model", agent?.model ?: JSONObject.NULL)
            .put("harness", agent?.harness ?: JSONObject.NULL)
            // When the model/harness was reported.
            .put("model_reported_at", agent?.modelReportedAt?.takeIf { it > 0L }?.let {
                isoAt(it)
            } ?: JSONObject.NULL)
            .put("paired_at", agent?.let { isoAt(it.createdAt) } ?: JSONObject.NULL)
            .put("api_revision_known", agent?.knownApiRevision ?: 0)
            .put("user_agent", userAgent?.filter { it.code in 0x20..0x7e }?.take(200) ?: JSONObject.NULL)
        if (extra != null) {
            val reported = JSONObject()
            for (key in extra.keys().asSequence().take(AGENT_INFO_KEYS)) {
                // opt returns null only for a missing key; an explicit JSON null comes back as
                // JSONObject.NULL and is dropped by the else branch, like nested objects and
                // arrays.
                val v = extra.opt(key) ?: continue
                if (key.length > 40) continue
                when (v) {
                    is String -> reported.put(key, v.take(200))
                    is Number, is Boolean -> reported.put(key, v)
                    else -> continue
                }
            }
            // reported is attached whenever extra is given, even if every key was filtered out.
            out.put("reported", reported)
            // optString gives "" for a missing key, so only a non-blank reported value replaces
            // the stored model; a number or boolean is turned into its string form and also
            // overrides.
            reported.optString("model").takeIf { it.isNotBlank() }?.let { out.put("model", it) }
            reported.optString("harness").takeIf { it.isNotBlank() }?.let { out.put("harness", it) }
        }
        return out
    }

    /** Recent audit + diagnostic rows (capped), with each row's agent
     *  name resolved from the current agents where known. */
    fun recentLog(app: BridgeApp): JSONArray {
        val entries = app.log.query(
            cc.sylatro.app.log.LogQuery(
                channels = listOf("audit", "diagnostic"),
                limit = FeedbackLimits.LOG_ENTRIES,
            ),
        )
        // Each row's agent label is the current name for its agentId when that agent still exists,
        // otherwise the name stored on the row.
        return JSONArray(entries.map {
            it.toJson(::isoAt, it.agentId?.let { id -> app.agents.get(id)?.name } ?: it.agent)
        })
    }
}
