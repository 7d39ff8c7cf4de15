/*
 * Holds one enrolled device and converts it to and from JSON: a public view for clients and a
 * stored form that read restores.
 */
package cc.sylatro.app.lan

import org.json.JSONArray
import org.json.JSONObject

class LanDevice(val id: String, val name: String, val host: String, val adapter: String, val agentId: String, val username: String, val password: String, plainHttp: Boolean, updatedAt: Long, val identity: String = "") {
    /** Whether plain LAN HTTP is allowed (allow_http); otherwise HTTPS. */
    val http = plainHttp
    /** When the device last passed verification, Unix milliseconds. */
    val verifiedAt = updatedAt

    /**
     * The public view leaves out credentials, agent id and identity. Availability is always
     * "not_checked", and there is one POST action entry for each name from LanRules.actions.
     */
    fun publicJson() = JSONObject().put("id", id).put("name", name).put("host", host).put("adapter", adapter)
        .put("verified_at", verifiedAt).put("availability", "not_checked").put("enrolled", true)
        .put("actions", JSONArray(LanRules.actions(adapter).map { JSONObject().put("action", it).put("method", "POST").put("path", "/v1/lan/devices/action").put("body", JSONObject().put("device", id).put("action", it)) }))
    /**
     * Key names here must match those read expects, or stored devices fail to load.
     */
    fun stored() = JSONObject().put("id", id).put("name", name).put("host", host).put("adapter", adapter).put("agent_id", agentId)
        .put("username", username).put("password", password).put("allow_http", http).put("verified_at", verifiedAt).put("identity", identity)
    /**
     * Printing a device shows only its id, never username or password.
     */
    override fun toString() = "LanDevice($id)"

    companion object {
        /**
         * A missing required key throws JSONException; identity falls back to an empty string.
         */
        fun read(o: JSONObject) = LanDevice(o.getString("id"), o.getString("name"), o.getString("host"), o.getString("adapter"), o.getString("agent_id"), o.getString("username"), o.getString("password"), o.getBoolean("allow_http"), o.getLong("verified_at"), o.optString("identity"))
    }
}
