/*
 * Exposes HTTP endpoints that turn JSON request bodies into phone setting changes for Do Not
 * Disturb, sound, brightness and power, plus an undo call. Each handler calls requireUsable first.
 * It then checks the named options against fixed maps of names to platform constants and confirms
 * the permission that setting needs. Finally it passes a map of setting keys to integer values,
 * with an optional duration in minutes, to app.hardware.change. The power handler also reads back
 * the resulting state so the reply reflects what Android actually applied. details reports which
 * of the needed grants are present.
 */
package cc.sylatro.app.planned

import android.app.NotificationManager
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.power.Battery
import cc.sylatro.app.power.BatteryRules
import io.ktor.server.routing.Route
import org.json.JSONObject

/**
 * Phone control: Do Not Disturb, sound, brightness and power settings, applied
 * through the app's hardware changes, plus an undo endpoint.
 */
class ControlsModule(app: BridgeApp) : Capability(app) {
    override val id = "controls"
    override val group = "controls"
    override val switchKey = "controls"
    override val titleRes = R.string.cap_controls
    override val descriptionRes = R.string.cap_controls_desc
    /**
     * These five specs match the five handlers registered in install.
     */
    override val endpoints: List<EndpointSpec> = listOf(
        PlannedEndpoints.DND, PlannedEndpoints.SOUND,
        PlannedEndpoints.BRIGHTNESS, PlannedEndpoints.POWER, PlannedEndpoints.UNDO
    )

    /**
     * Three grant flags are always reported; battery_saver_grant is added only when saver control
     * is missing, so the client sees the command exactly when it needs it.
     */
    override fun details() = JSONObject()
        .put("dnd_access", app.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted)
        .put("write_settings", Settings.System.canWrite(app))
        .put("battery_saver_control", Battery.saverControl(app))
        // Without battery saver control, include the one-time grant command.
        .apply { if (!Battery.saverControl(app)) put("battery_saver_grant", BatteryRules.grantCommand(app.packageName)) }

    /**
     * Returns null when duration_minutes is absent or JSON null, meaning no duration is passed on.
     * Otherwise the value must be an integer from 1 to 1440 (24 * 60), so 90 yields 90 and 0 fails
     * validation.
     */
    private fun duration(body: JSONObject) =
        if (body.has("duration_minutes") && !body.isNull("duration_minutes"))
            Rules.integer(body.opt("duration_minutes"), "duration_minutes", 1, 24 * 60) else null

    override fun Route.install(api: ApiServer) {
        // Runs inside with(api) so that endpoint and requireUsable resolve against the ApiServer.
        with(api) {
            endpoint(PlannedEndpoints.DND) { req ->
                requireUsable()
                // The mode is validated before the permission check, so a bad mode reports
                // invalid_parameter even without Do Not Disturb access. A missing mode reads as an
                // empty string through optString and also fails the lookup.
                val mode = mapOf(
                    "off" to NotificationManager.INTERRUPTION_FILTER_ALL,
                    "priority" to NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                    "none" to NotificationManager.INTERRUPTION_FILTER_NONE,
                    "alarms" to NotificationManager.INTERRUPTION_FILTER_ALARMS,
                )
                    .getOrElse(req.body.optString("mode")) {
                        throw ErrorCatalog.error("invalid_parameter", "mode must be off, priority, alarms or none.")
                    }
                if (!app.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted)
                    throw ErrorCatalog.error("permission_denied", "Grant Do Not Disturb access on the phone.")
                app.hardware.change(mapOf("dnd" to mode), duration(req.body))
                // getString cannot fail here because the mode lookup already succeeded.
                // alarms_muted is true only for "none", the one filter listed that also blocks
                // alarms.
                Reply.Json(JSONObject()
                    .put("mode", req.body.getString("mode"))
                    .put("alarms_muted", mode == NotificationManager.INTERRUPTION_FILTER_NONE))
            }

            endpoint(PlannedEndpoints.SOUND) { req ->
                requireUsable()
                val audio = app.getSystemService(AudioManager::class.java)
                // An insertion-ordered map keeps the ringer change ahead of the volume entries,
                // and keeps volumes in the order of the request's keys.
                val change = linkedMapOf<String, Int>()
                if (req.body.has("ringer_mode")) {
                    // Do Not Disturb access is checked only when ringer_mode is present, so a
                    // volume-only request works without it.
                    if (!app.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted)
                        throw ErrorCatalog.error("permission_denied", "Grant Do Not Disturb access before changing the ringer.")
                    val ringer = mapOf("silent" to AudioManager.RINGER_MODE_SILENT, "vibrate" to AudioManager.RINGER_MODE_VIBRATE,
                        "normal" to AudioManager.RINGER_MODE_NORMAL)
                        .getOrElse(req.body.optString("ringer_mode")) {
                            throw ErrorCatalog.error("invalid_parameter", "ringer_mode must be normal, vibrate or silent.")
                        }
                    change["ringer"] = ringer
                }
                // A volume value that is not a JSON object is ignored, because optJSONObject
                // yields null for it. Each accepted stream is stored under "volume:" plus the
                // AudioManager stream constant.
                req.body.optJSONObject("volume")?.let { volume ->
                    volume.keys().forEach { name ->
                        val stream = mapOf("media" to AudioManager.STREAM_MUSIC, "ring" to AudioManager.STREAM_RING,
                            "alarm" to AudioManager.STREAM_ALARM)
                            .getOrElse(name) { throw ErrorCatalog.error("invalid_parameter", "volume supports media, ring and alarm.") }
                        val percent = Rules.integer(volume.opt(name), name, 0, 100)
                        // Percent is scaled to the stream's own maximum volume.
                        change["volume:$stream"] = (percent * audio.getStreamMaxVolume(stream) / 100.0).toInt()
                    }
                }
                // This also fires when volume is an empty object and ringer_mode is absent.
                if (change.isEmpty())
                    throw ErrorCatalog.error("invalid_parameter", "Provide ringer_mode or volume.")
                app.hardware.change(change, duration(req.body))
                Reply.Json(JSONObject().put("changed", true))
            }

            endpoint(PlannedEndpoints.BRIGHTNESS) { req ->
                requireUsable()
                if (!Settings.System.canWrite(app))
                    throw ErrorCatalog.error("permission_denied", "Grant Modify system settings on the phone.")
                // With auto true, only the mode key is changed and level is ignored. Otherwise
                // level is required, within 0.0 to 1.0.
                val change = if (Rules.bool(req.body, "auto", false)) {
                    mapOf("screen_brightness_mode" to Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                } else {
                    val level = Rules.number(req.body.opt("level"), "level", 0.0, 1.0)
                    // A level of 0 is raised to the lowest brightness, 1.
                    mapOf(
                        "screen_brightness_mode" to Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                        "screen_brightness" to (level * 255).toInt().coerceAtLeast(1)
                    )
                }
                app.hardware.change(change, duration(req.body))
                Reply.Json(JSONObject().put("changed", true))
            }

            endpoint(PlannedEndpoints.POWER) { req ->
                requireUsable()
                val change = linkedMapOf<String, Int>()
                // Collects readable phrases used only in the audit log line below.
                val parts = mutableListOf<String>()
                if (req.body.has("screen_timeout_seconds")) {
                    if (!Settings.System.canWrite(app))
                        throw ErrorCatalog.error("permission_denied", "Grant Modify system settings on the phone.")
                    val seconds = Rules.integer(req.body.opt("screen_timeout_seconds"), "screen_timeout_seconds",
                        BatteryRules.TIMEOUT_MIN_S, BatteryRules.TIMEOUT_MAX_S)
                    // The setting is stored in milliseconds, so 30 seconds becomes 30000.
                    change["screen_off_timeout"] = seconds * 1000
                    parts += "screen timeout to ${seconds}s"
                }
                if (req.body.has("battery_saver")) {
                    if (!Battery.saverControl(app))
                        throw ErrorCatalog.error("permission_denied",
                            "Battery saver needs a one-time grant with the phone on USB: ${BatteryRules.grantCommand(app.packageName)}")
                    // Written as 1 or 0 under the global:low_power key.
                    val on = if (Rules.bool(req.body, "battery_saver", false)) 1 else 0
                    change["global:low_power"] = on
                    parts += "battery saver ${if (on == 1) "on" else "off"}"
                }
                if (change.isEmpty())
                    throw ErrorCatalog.error("invalid_parameter", "Provide battery_saver or screen_timeout_seconds.")
                // Computed once so the applied change and the audit text use the same duration.
                val duration = duration(req.body)
                app.hardware.change(change, duration)
                // For example: "bot set screen timeout to 30s and battery saver on for 15 min".
                app.log.system("audit", "setting", "${req.agentName} set ${parts.joinToString(" and ")}${duration?.let { " for $it min" } ?: ""}")

                // Report the settings as they actually ended up, not as requested.
                val requestedSaver = if (req.body.has("battery_saver"))
                    Rules.bool(req.body, "battery_saver", false) else null
                // When battery_saver was requested, the value returned by Battery.settleSaver is
                // reported; otherwise the current power-save mode is read from PowerManager.
                val actualSaver = requestedSaver?.let { Battery.settleSaver(app, it) }
                    ?: app.getSystemService(PowerManager::class.java).isPowerSaveMode
                // A missing setting reads as 0, and a null from timeoutSeconds is sent as JSON
                // null.
                val actualSeconds = BatteryRules.timeoutSeconds(
                    Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0))
                val reply = JSONObject().put("changed", true)
                    .put("battery_saver", actualSaver)
                    .put("screen_timeout_seconds", actualSeconds ?: JSONObject.NULL)
                // The note appears only when saver was requested and the reported state differs
                // from the request.
                if (requestedSaver != null && actualSaver != requestedSaver)
                    reply.put("note", "Android kept battery saver ${if (actualSaver) "on" else "off"}. " +
                        "Some phones keep it off while charging; check GET /v1/phone/battery.")
                Reply.Json(reply)
            }

            endpoint(PlannedEndpoints.UNDO) { _ ->
                requireUsable()
                // The object returned by restoreDue(true) is sent back unchanged as the reply
                // body.
                Reply.Json(app.hardware.restoreDue(true))
            }
        }
    }
}
