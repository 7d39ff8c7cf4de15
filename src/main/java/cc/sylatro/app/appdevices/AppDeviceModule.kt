/*
 * Serves the applet-device endpoints, which let an agent read and replace the applets assigned to
 * external devices it can see. devices() builds the visible device list from the agent's camera
 * and control grants. The list handler adds each device's assignments through
 * AppDeviceRules.filter. The set handler first checks that the device is visible, then validates
 * the applet ids and overwrites that device's assignments in app.appDevices. Each legacy path runs
 * the same handler as its current path.
 */
package cc.sylatro.app.appdevices

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.Capability
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

class AppDeviceModule(
    app: BridgeApp,
) : Capability(app) {

    override val id = "app_device_access"
    override val titleRes = R.string.app_device_api_title
    override val descriptionRes = R.string.app_device_api_desc
    override val group = "capture"
    override val switchKey = id
    override val endpoints = ALL
    override fun details() = JSONObject()
        .put("default", "New enrollments are assigned to no applets; existing owner choices and one-time legacy migration are preserved.")
        .put("scope", "Only cameras visible under your lan_camera grant and your own LAN enrollments under lan_control. Assignments do not grant direct capture/control.")

    /**
     * Cameras are listed only under lan_camera, and LAN devices only under lan_control and only
     * when the caller enrolled them. Cameras get kind "camera", while LAN devices report their
     * adapter as their kind.
     */
    private fun devices(req: Req): List<JSONObject> {
        val cameraGrant = req.agent != null && req.agent.allows("lan_camera")
        val controlGrant = req.agent?.allows("lan_control") == true
        val cameras = if (cameraGrant) app.lanCameras.all() else emptyList()
        // controlGrant is true only when req.agent is non-null, so the !! cannot throw here.
        val owned = if (controlGrant) app.lanDevices.all().filter { it.agentId == req.agent!!.id } else emptyList()
        val cameraIds = cameras.map { it.id }.toSet()
        val ownedIds = owned.map { it.id }.toSet()
        return (cameras.map { JSONObject().put("id", it.id).put("name", it.name).put("kind", "camera") } +
            owned.map { JSONObject().put("id", it.id).put("name", it.name).put("kind", it.adapter) })
            .filter { AppDeviceRules.visible(it.getString("id"), cameraIds, ownedIds, cameraGrant, controlGrant) }
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            // The handler body is registered once per spec, so the legacy path and the current
            // path behave the same.
            for (spec in listOf(LIST, LEGACY_LIST)) endpoint(spec) { req ->
                requireUsable()
                // When applet is absent it stays null, and filter then returns every visible
                // device without narrowing.
                val applet = req.query("applet")
                try {
                    Reply.Json(JSONObject()
                        .put("applets", JSONArray(AppDeviceAccess.apps.map {
                            // Only dog_monitor gets a description of real device use, and every
                            // other applet reports that no actions exist.
                            JSONObject().put("id", it.id).put("name", api.app.getString(it.title))
                                .put("execution", if (it.id == "dog_monitor")
                                    "Assigned cameras only, including background photos and auto-selection"
                                else
                                    "No external-device actions implemented")
                        }))
                        .put("devices", AppDeviceRules.filter(devices(req), applet) { api.app.appDevices.appsFor(it) })
                        .put("note", "Names, ids and assignments only. No IPs, credentials or network probing. Non-camera assignments do not implement new applet actions."))
                } catch (e: IllegalArgumentException) {
                    // AppDeviceRules.filter uses require to reject an unknown applet id, and that
                    // IllegalArgumentException is turned into invalid_parameter here.
                    throw ErrorCatalog.error("invalid_parameter", "Unknown applet id.")
                }
            }

            for (spec in listOf(SET, LEGACY_SET)) endpoint(spec) { req ->
                requireUsable()
                val device = req.body.optString("device")
                // Visibility is checked before the applets body. An unseen device therefore gets
                // not_found even when its applets value is malformed.
                if (devices(req).none { it.optString("id") == device })
                    throw ErrorCatalog.error("not_found", "Device not found or not visible under your device grants.")
                // This fails on a missing or non-array value, a non-string entry, an unknown id,
                // or more entries than there are installed applets. Every such failure becomes
                // invalid_parameter, while an empty array yields an empty set that clears the
                // device.
                val applets = try { AppDeviceRules.assignments(req.body.getJSONArray("applets")) } catch (e: Exception) {
                    throw ErrorCatalog.error("invalid_parameter",
                        "applets must be an array of installed applet ids; [] revokes all assignments for this device.")
                }
                // This replaces the full assignment set for this one device and leaves other
                // devices untouched.
                api.app.appDevices.setApps(device, applets)
                // Sorting gives the response a stable order even though applets is a set.
                Reply.Json(JSONObject().put("device", device).put("applets", JSONArray(applets.sorted())))
            }
        }
    }

    companion object {
        val LIST = EndpointSpec(
            method = "GET", path = "/applet-devices", capability = "app_device_access",
            summary = "Read selectively assigned external devices for installed applets",
            query = listOf(Param("applet", "string", "Optional applet id; returns only devices assigned to it", false,
                listOf("dog_monitor", "city_tour"))),
            example = "GET /v1/applet-devices?applet=dog_monitor",
            returns = "applets[id,name,execution], devices[id,name,kind,applets]. Filtered by agent's device grants and enrollment ownership; no IPs or credentials.",
        )
        val SET = EndpointSpec(
            method = "POST", path = "/applet-devices", capability = "app_device_access",
            summary = "Replace one visible device's applet assignments; separate from enrollment",
            body = listOf(
                Param("device", "string", "Visible enrolled external device id", true),
                Param("applets", "array", "Installed applet ids, dog_monitor or city_tour. [] revokes all; no automatic assignments.", true)),
            example = "POST /v1/applet-devices {\"device\":\"lan:example\",\"applets\":[\"dog_monitor\"]}",
            returns = "device, applets; revocation immediately stops Pet Monitor when its active cameras lose access. Unrelated devices' assignments stay unchanged.",
        )
        /**
         * copy keeps the GET method, capability and query params and changes only the path,
         * summary and example.
         */
        val LEGACY_LIST = LIST.copy(path = "/app-devices",
            summary = "Legacy alias of GET /v1/applet-devices", example = "GET /v1/app-devices")
        /**
         * LEGACY_SET keeps SET's example, which still shows the current path.
         */
        val LEGACY_SET = SET.copy(path = "/app-devices",
            summary = "Legacy alias of POST /v1/applet-devices")
        /**
         * This list is exposed as endpoints, so all four routes are advertised for this
         * capability.
         */
        val ALL = listOf(LIST, SET, LEGACY_LIST, LEGACY_SET)
    }
}
