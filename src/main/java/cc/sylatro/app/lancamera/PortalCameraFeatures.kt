package cc.sylatro.app.lancamera

import org.json.JSONObject

/** What a LAN camera can do for the portal's device list, from its stored probe report and the owner's switches. */
object PortalCameraFeatures {
    fun json(camera: LanCamera, camerasOn: Boolean, audioOn: Boolean, speakerOn: Boolean): JSONObject {
        val report = camera.capabilityReport
        return JSONObject()
            .put("snapshot", camerasOn)
            .put("pan_tilt", camerasOn && camera.relativePtz == true)
            .put("listen", camerasOn && audioOn && report?.optJSONObject("audio_in")?.optBoolean("implemented") == true)
            .put("talk", camerasOn && speakerOn &&
                (report?.optJSONObject("audio_out")?.optBoolean("implemented") == true ||
                    report?.optJSONObject("tapo_talk")?.optString("state") == "authenticated"))
    }
}
