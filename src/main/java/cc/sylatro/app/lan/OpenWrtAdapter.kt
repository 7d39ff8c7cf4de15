/*
 * Reads status or DHCP leases from an OpenWrt router over ubus JSON-RPC through the shared
 * LanTransport. execute validates the action, logs in with the device credentials, runs one read
 * call and then destroys the session. The local call helper reads the mutable session variable, so
 * login must run first and every later call carries the returned token. A missing result or a
 * non-zero ubus status becomes an IllegalArgumentException.
 */
package cc.sylatro.app.lan

import org.json.JSONArray
import org.json.JSONObject

class OpenWrtAdapter(private val transport: LanTransport) : LanAdapter {
    override val id = "openwrt_ubus"
    override fun execute(device: LanDevice, action: String, channel: Int): JSONObject {
        LanRules.validateAction(id, action, channel)
        if (device.username.isBlank() || device.password.isEmpty()) throw IllegalArgumentException("Authorized router credentials are required.")
        // All-zero session id is the anonymous ubus session used for login
        var session = "0".repeat(32)
        // The ubus result is an array of [status, data]; a missing status reads as -1 and fails,
        // and a missing data object becomes empty.
        fun call(obj: String, method: String, args: JSONObject): JSONObject {
            val result = transport.request("/ubus", JSONObject()
                .put("jsonrpc", "2.0").put("id", 1).put("method", "call").put("params", JSONArray().put(session).put(obj).put(method).put(args)), false)
                .optJSONArray("result") ?: throw IllegalArgumentException("Router did not return a ubus result.")
            if (result.optInt(0, -1) != 0) throw IllegalArgumentException("Router refused authentication or this read-only ACL.")
            return result.optJSONObject(1) ?: JSONObject()
        }
        session = call("session", "login", JSONObject().put("username", device.username).put("password", device.password).put("timeout", 30)).optString("ubus_rpc_session")
        // The token must be exactly 32 hex characters; a missing field gives an empty string and
        // fails here.
        if (!session.matches(Regex("[a-fA-F0-9]{32}"))) throw IllegalArgumentException("Router authentication failed.")
        return try {
            if (action == "status") {
                val board = call("system", "board", JSONObject())
                // Both keys are required, but only the model, cut to 120 chars, is returned.
                if (!board.has("model") || !board.has("release")) throw IllegalArgumentException("Not an OpenWrt board response.")
                JSONObject().put("model", board.optString("model").take(120)).put("availability", "online")
            } else {
                // odhcpd lists the leases under each serving device: {"device": {"br-lan": {"leases": [...]}}}.
                val devices = call("dhcp", "ipv4leases", JSONObject()).optJSONObject("device") ?: JSONObject()
                // Flattens the leases of every serving device into one array.
                val leases = JSONArray(devices.keys().asSequence().mapNotNull { devices.optJSONObject(it)?.optJSONArray("leases") }
                    .flatMap { list -> (0 until list.length()).map { list.opt(it) } }.toList())
                // Keeps at most 254 leases and skips any whose address fails LanRules.ipv4;
                // hostnames lose characters below 0x20.
                val normalized = (0 until leases.length().coerceAtMost(254)).mapNotNull { leases.optJSONObject(it) }.mapNotNull { lease ->
                    val host = lease.optString("address"); if (LanRules.ipv4(host) == null) null else JSONObject()
                        .put("host", host).put("hostname", lease.optString("hostname").filter { it.code >= 0x20 }.take(120)).put("mac", lease.optString("mac").take(32))
                        .put("source", "router_dhcp").put("availability", "not_checked")
                }
                // Result shape is {"leases": [{host, hostname, mac, source, availability}, ...]}.
                JSONObject().put("leases", JSONArray(normalized))
            }
        } finally {
            // Best-effort logout; failures are ignored
            runCatching { call("session", "destroy", JSONObject()) }
        }
    }
}
