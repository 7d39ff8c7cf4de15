/*
 * Builds, on each call, a fresh JSON description of the host device and, when cameras are
 * permitted, one entry per LanCamera, in list order. Each camera entry carries an action map of
 * ready-made request descriptors (method, path, body, enabled) aimed at the /v1/lan-cameras
 * endpoints. The cameraOn, micOn and speakerOn flags only switch "enabled" values; they never hide
 * an entry. A camera's capabilityReport, when present, decides whether listen and talk are enabled
 * and is echoed back as their device_state. No state is kept between calls.
 */
package cc.sylatro.app.lancamera

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the device list JSON. The host entry is always first, and camera entries follow only when
 * cameraAllowed is true.
 */
object DeviceInventory {
    /**
     * Returns an object with "devices", "external_devices_visible",
     * "external_devices_blocked_reason" and a fixed "discovery" text. For example,
     * cameraAllowed=false with three cameras in lan gives a devices array holding only the host
     * entry, visibility false and reason "agent_not_allowed".
     */
    fun json(
        name: String,
        lan: List<LanCamera>,
        cameraAllowed: Boolean,
        cameraOn: Boolean,
        micOn: Boolean = false,
        speakerOn: Boolean = false,
    ): JSONObject {
        val devices = JSONArray().put(
            JSONObject()
                .put("id", "host")
                .put("name", name)
                .put("kind", "android")
                .put("connection", "host")
                .put("availability", "online")
                .put("capabilities_url", "/v1/capabilities")
        )

        if (cameraAllowed) {
            // Listen is enabled only when cameraOn, micOn and
            // capabilityReport.audio_in.implemented are all true. Talk needs cameraOn, speakerOn
            // and either audio_out.implemented true or tapo_talk.state equal to "authenticated".
            // With a null report both come out false, and device_state falls back to
            // {"state":"not_checked"}. Stop reuses the move path, but its body is replaced with
            // {camera, stop:true}, because a second put on "body" overwrites the one from
            // cameraAction. Pan_tilt and stop advertise relativePtz, or JSON null when it is
            // absent.
            lan.forEach { camera ->
                val actions = JSONObject()
                    .put("reference_framing", JSONObject()
                        .put("method", "POST").put("path", "/v1/lan-cameras/framing")
                        .put("body", JSONObject().put("cameras", JSONArray(listOf(camera.id))))
                        .put("required_fields", JSONArray(listOf("reference")))
                        .put("required_capabilities", JSONArray(listOf("lan_camera", "judgment")))
                        .put("enabled", cameraOn))
                    .put("snapshot", cameraAction(camera, cameraOn, "/v1/lan-cameras/snapshot"))
                    .put("pan_tilt", cameraAction(camera, cameraOn, "/v1/lan-cameras/move")
                        .put("advertised", if (camera.relativePtz != null) camera.relativePtz else JSONObject.NULL))
                    .put("stop", cameraAction(camera, cameraOn, "/v1/lan-cameras/move")
                        .put("body", JSONObject().put("camera", camera.id).put("stop", true))
                        .put("advertised", if (camera.relativePtz != null) camera.relativePtz else JSONObject.NULL))
                    .put("live_video", JSONObject()
                        .put("available_in", "Devices tab")
                        .put("agent_endpoint", JSONObject.NULL)
                        .put("audio", false))
                    .put("zoom", JSONObject().put("implemented", false))
                    .put("record_video", JSONObject().put("implemented", false))
                    .put(
                        "listen",
                        cameraAction(camera, cameraOn, "/v1/lan-cameras/audio/record")
                            .put("body", JSONObject().put("camera", camera.id).put("duration_seconds", 5))
                            .put("implemented", true)
                            .put(
                                "enabled",
                                cameraOn &&
                                    micOn &&
                                    camera.capabilityReport
                                        ?.optJSONObject("audio_in")
                                        ?.optBoolean("implemented") == true,
                            )
                            .put("required_capability", "lan_camera_audio")
                            .put(
                                "device_state",
                                camera.capabilityReport?.optJSONObject("audio_in")
                                    ?: JSONObject().put("state", "not_checked"),
                            ),
                    )
                    .put(
                        "talk",
                        cameraAction(camera, cameraOn, "/v1/lan-cameras/audio/play")
                            .put("implemented", true)
                            .put(
                                "enabled",
                                cameraOn &&
                                    speakerOn &&
                                    (camera.capabilityReport?.optJSONObject("audio_out")
                                        ?.optBoolean("implemented") == true ||
                                        camera.capabilityReport?.optJSONObject("tapo_talk")
                                            ?.optString("state") == "authenticated"),
                            )
                            .put("required_capability", "lan_camera_speaker")
                            .put("required_fields", JSONArray(listOf("pcm_s16le_base64", "transport")))
                            .put(
                                "device_state",
                                JSONObject()
                                    .put(
                                        "onvif_backchannel",
                                        camera.capabilityReport?.optJSONObject("audio_out")
                                            ?: JSONObject().put("state", "not_checked"),
                                    )
                                    .put(
                                        "tapo",
                                        camera.capabilityReport?.optJSONObject("tapo_talk")
                                            ?: JSONObject().put("state", "not_checked"),
                                    ),
                            ),
                    )
                    .put("probe", cameraAction(camera, cameraOn, "/v1/lan-cameras/probe"))

                // The type fields are put after publicJson(), so these values replace any keys of
                // the same name that publicJson() already set.
                devices.put(
                    camera.publicJson()
                        .put("kind", "camera")
                        .put("connection", "lan")
                        .put("configured", true)
                        .put("availability", "not_checked")
                        .put("required_capability", "lan_camera")
                        .put("enabled", cameraOn)
                        .put("actions", actions)
                )
            }
        }

        // The blocked reason is JSON null exactly when cameras are visible, so a client can test
        // one field or the other.
        return JSONObject()
            .put("devices", devices)
            .put("external_devices_visible", cameraAllowed)
            .put(
                "external_devices_blocked_reason",
                if (cameraAllowed) JSONObject.NULL else "agent_not_allowed",
            )
            .put(
                "discovery",
                "Owner-configured devices only. No scan is performed. Camera availability is checked when an action is requested.",
            )
    }

    /**
     * Base descriptor for the camera-addressed actions. Callers may overwrite "body" or "enabled"
     * on the returned object afterwards.
     */
    private fun cameraAction(camera: LanCamera, enabled: Boolean, path: String): JSONObject =
        JSONObject()
            .put("method", "POST")
            .put("path", path)
            .put("body", JSONObject().put("camera", camera.id))
            .put("enabled", enabled)
}
