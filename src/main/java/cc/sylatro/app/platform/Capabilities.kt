/*
 * Keeps the catalogue of device capabilities, works out whether each one is switched on and what
 * currently stops it from running, and builds the JSON description that an agent receives. The
 * on/off state comes from Policy for the three scopes that legacy maps and from the platform store
 * for every other scope. Both enabled and setEnabled depend on that split. blockers combines
 * enabled, runtime permissions, notification visibility and the live state of the foreground
 * service and system services into reason codes. describe then merges those reasons with the
 * agent's grants.
 */
package cc.sylatro.app.platform

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.BuildConfigInfo
import cc.sylatro.app.Policy
import cc.sylatro.app.capability.granted
import cc.sylatro.app.capability.Gallery
import cc.sylatro.app.planned.ProjectionService

import org.json.JSONArray
import org.json.JSONObject

object Capabilities {
    /**
     * The permission field is checked only by blockers, and the risk and privateOnly fields are
     * reported only by describe.
     */
    val all = listOf(
        DeviceCapability("camera.snapshot", "Camera snapshots", Manifest.permission.CAMERA),
        DeviceCapability("microphone.clip", "Microphone clips", Manifest.permission.RECORD_AUDIO),
        DeviceCapability("gallery.read", "Gallery images", Manifest.permission.READ_MEDIA_IMAGES),
        DeviceCapability("interactions", "Questions and notices"),
        DeviceCapability("events.read", "Agent events"),
        DeviceCapability("files", "Files and shares"),
        DeviceCapability("audio.speak", "Speech and audio", risk = "action"),
        DeviceCapability("screen.observe", "Screen observation"),
        DeviceCapability("screen.control", "Private app control", privateOnly = true, risk = "action"),
        DeviceCapability("notifications.read", "Selected app notifications", privateOnly = true),
        DeviceCapability("notifications.reply", "Notification replies", privateOnly = true, risk = "commit"),
        DeviceCapability("intents", "App and productivity drafts", risk = "commit"),
        DeviceCapability("phone.control", "Phone controls", risk = "action"),
        DeviceCapability("location", "Location fixes", Manifest.permission.ACCESS_COARSE_LOCATION),
        DeviceCapability("sensors", "Sensor readings"),
        DeviceCapability("images.ocr", "Local text recognition"),
        DeviceCapability("images.barcode", "Barcode recognition"),
        DeviceCapability("translation", "Local translation", risk = "action"),
        DeviceCapability("speech.transcribe", "Owner-started dictation", Manifest.permission.RECORD_AUDIO),
        DeviceCapability("alerts", "Approved recipient alerts", risk = "commit"),
        DeviceCapability("workflows", "Local workflows", risk = "action"),
        DeviceCapability("monitoring", "Camera monitoring", Manifest.permission.CAMERA),
        DeviceCapability("peripherals", "Bluetooth, USB and NFC", privateOnly = true, risk = "commit"),
        DeviceCapability("owner.configuration", "Owner feature configuration requests", risk = "commit"),
        DeviceCapability("diagnostics", "Device diagnostics"),
        DeviceCapability("audit.read", "Own activity history")
    )

    // Scopes whose on/off switch lives in Policy instead of the platform store.
    fun legacy(scope: String): Policy.Capability? = when (scope) {
        "camera.snapshot" -> Policy.Capability.CAMERA
        "microphone.clip" -> Policy.Capability.MIC
        "gallery.read" -> Policy.Capability.GALLERY
        else -> null
    }

    /**
     * All three conditions must hold. A missing "capture" channel gives null, which fails the ==
     * true check, so the answer is false.
     */
    fun visible(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        return granted(context, Manifest.permission.POST_NOTIFICATIONS) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            manager.getNotificationChannel("capture")?.let { it.importance > NotificationManager.IMPORTANCE_NONE } == true
    }

    /**
     * Only the exact stored string "true" counts as on. A scope with no stored value reads the
     * default "false", so it starts disabled.
     */
    fun enabled(app: BridgeApp, id: String): Boolean = legacy(id)?.let { app.policy.isEnabled(it) }
        ?: (app.platform.store.setting("enabled:$id", "false") == "true")

    /**
     * An id that is not in the catalogue makes require throw IllegalArgumentException before
     * anything is written.
     */
    fun setEnabled(app: BridgeApp, id: String, on: Boolean) {
        require(all.any { it.id == id })
        legacy(id)?.let { app.policy.setEnabled(it, on) }
            ?: app.platform.store.setting("enabled:$id", on.toString(), true)
        // invalidateScope runs only when a scope is turned off. Turning a scope on changes nothing
        // but the switch.
        if (!on) app.platform.invalidateScope(id)
    }

    /**
     * Returns reason codes in a fixed order, and an empty list means nothing blocks the
     * capability. For example, take a disabled camera.snapshot whose CAMERA permission is granted
     * and whose notifications are visible, while no BridgeService is running. The result is
     * ["feature_disabled", "open_app_for_camera"].
     */
    fun blockers(app: BridgeApp, cap: DeviceCapability): List<String> {
        val out = mutableListOf<String>()
        if (!enabled(app, cap.id)) out += "feature_disabled"
        val permission = cap.permission
        // For gallery.read, a missing READ_MEDIA_IMAGES permission is not reported while
        // Gallery.accessMode() returns a non-null value.
        if (permission != null && !granted(app, permission) &&
            (cap.id != "gallery.read" || Gallery(app).accessMode() == null)
        ) out += "permission_required"
        val visibleRequired = setOf(
            "camera.snapshot", "microphone.clip", "screen.observe", "screen.control",
            "monitoring", "speech.transcribe"
        )
        // These scopes need a visible "capture" notification channel, as checked by visible.
        if (cap.id in visibleRequired && !visible(app)) out += "notifications_required"
        // When no BridgeService is running, running is null, so the check fails and the blocker is
        // added.
        if (cap.id in setOf("camera.snapshot", "monitoring") &&
            BridgeService.running?.cameraReady != true
        ) out += "open_app_for_camera"
        // Location is unblocked if the service reports locationReady or if ControlCenterActivity
        // is in the foreground.
        if (cap.id == "location" &&
            BridgeService.running?.locationReady != true &&
            !ControlCenterActivity.foreground
        ) out += "open_app_for_location"
        if (cap.id == "microphone.clip" && BridgeService.running?.micReady != true) {
            out += "open_app_for_microphone"
        }
        if (cap.id == "screen.control" && DeviceControlService.instance == null) out += "accessibility_required"
        // Screen observation is satisfied by either the accessibility service or an active
        // projection. Screen control accepts only the accessibility service.
        if (cap.id == "screen.observe" && DeviceControlService.instance == null &&
            ProjectionService.instance?.active != true) out += "screen_share_required"
        if (cap.id.startsWith("notifications.") && NotificationBridge.instance == null) {
            out += "notification_access_required"
        }
        return out
    }

    /**
     * The result is "ready" only when blockers is empty and the agent holds a grant for the scope.
     * blockers is evaluated twice per capability, once for "ready" and once for "blockers", so
     * live state can differ between the two reads.
     */
    fun describe(app: BridgeApp, agent: Policy.Agent): JSONObject =
        JSONObject()
            .put("device_id", app.platform.store.deviceId)
            .put("device_name", app.platform.store.setting("device_name", Build.MODEL))
            .put("android_api", Build.VERSION.SDK_INT)
            .put("app_version", BuildConfigInfo.versionName(app))
            .put("mode", "private")
            .put("epoch", app.platform.epoch)
            .put(
                "capabilities",
                JSONArray(
                    all.map { capability ->
                        JSONObject()
                            .put("id", capability.id)
                            .put("label", capability.label)
                            .put("version", 1)
                            .put("supported", true)
                            .put("enabled", enabled(app, capability.id))
                            .put("granted", app.platform.hasGrant(agent.id, capability.id))
                            .put(
                                "ready",
                                blockers(app, capability).isEmpty() &&
                                    app.platform.hasGrant(agent.id, capability.id)
                            )
                            .put("blockers", JSONArray(blockers(app, capability)))
                            .put("risk", capability.risk)
                            .put("private_only", capability.privateOnly)
                    }
                )
            )
            .put(
                "limits",
                JSONObject()
                    .put("body_bytes", 1024 * 1024)
                    .put("ui_controllers_per_display", 1)
                    .put("max_workflow_steps", 32)
            )
}
