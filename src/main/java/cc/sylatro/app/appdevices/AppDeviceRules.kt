package cc.sylatro.app.appdevices

import org.json.JSONArray
import org.json.JSONObject

/**
 * Validation and filtering rules for applet-device assignments.
 */
object AppDeviceRules {
    /**
     * Whether a running Pet Monitor must stop: in automatic mode when any
     * revoked assignment is a LAN device, and in any mode when an active LAN
     * camera is no longer allowed.
     */
    fun shouldStopMonitor(
        running: Boolean,
        auto: Boolean,
        active: List<String>,
        revoked: Set<String>,
        allowed: (String) -> Boolean,
    ): Boolean = running && ((auto && revoked.any { it.startsWith("lan:") })
        || active.any { it.startsWith("lan:") && !allowed(it) })

    fun assignments(raw: JSONArray): Set<String> {
        // The cap is checked before duplicates collapse, so repeated ids count. With two applets,
        // three entries are rejected even if only two are distinct.
        require(raw.length() <= AppDeviceAccess.apps.size)
        return (0 until raw.length()).map { raw.getString(it) }.toSet()
            .onEach { require(AppDeviceAccess.apps.any { app -> app.id == it }) }
    }

    /**
     * A camera id counts only with lan_camera, and an owned id only with lan_control.
     */
    fun visible(
        device: String,
        cameraIds: Set<String>,
        ownedIds: Set<String>,
        cameraGrant: Boolean,
        controlGrant: Boolean,
    ) = (cameraGrant && cameraIds.contains(device)) || (controlGrant && ownedIds.contains(device))

    fun filter(
        devices: List<JSONObject>,
        applet: String?,
        membership: (String) -> Set<String>,
    ): JSONArray {
        // A null applet means no filtering.
        if (applet != null) require(AppDeviceAccess.apps.any { it.id == applet })
        return JSONArray(devices.mapNotNull { device ->
            val id = device.getString("id")
            val assigned = membership(id)
            // When an applet is given, unassigned devices are dropped. put adds "applets" to the
            // caller's JSONObject itself.
            if (applet != null && applet !in assigned) null
            else device.put("applets", JSONArray(assigned.sorted()))
        })
    }
}
