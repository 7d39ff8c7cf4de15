/*
 * Checks that a LAN device answers as a Shelly Gen1 with the enrolled MAC identity, then reads its
 * relays and either reports them or switches one. Each call reads /shelly and /status, adds a
 * /relay request when switching, and returns JSON with identity and model.
 */
package cc.sylatro.app.lan

import org.json.JSONArray
import org.json.JSONObject

class ShellyAdapter(private val transport: LanTransport) : LanAdapter {
    override val id = "shelly_gen1"

    override fun execute(device: LanDevice, action: String, channel: Int): JSONObject {
        LanRules.validateAction(id, action, channel)
        val info = transport.request("/shelly", null, true)
        val identity = info.optString("mac")
        if (!identity.matches(Regex("[0-9A-Fa-f]{12}")) || !info.optString("type").startsWith("SH") || info.has("gen")) {
            throw IllegalArgumentException("Not a supported Shelly Gen1 device.")
        }
        // An empty stored identity skips this check; otherwise case is ignored, so aabbccddeeff
        // matches AABBCCDDEEFF.
        if (device.identity.isNotEmpty() && !device.identity.equals(identity, true)) {
            throw IllegalArgumentException("Device identity changed; enrollment must be renewed.")
        }
        val relays = transport.request("/status", null, true).optJSONArray("relays")
            ?: throw IllegalArgumentException("This Shelly has no supported relays.")
        require(relays.length() in 1..4)
        val result = JSONObject().put("identity", identity).put("model", info.optString("type").take(60))
        when (action) {
            "status" -> result.put("relays", JSONArray((0 until relays.length()).map {
                // A missing or non-Boolean ison is reported as JSON null, not as off.
                JSONObject().put("channel", it).put("on", relays.getJSONObject(it).opt("ison") as? Boolean ?: JSONObject.NULL)
            }))
            else -> {
                require(channel < relays.length()) { "Relay channel is not advertised by this device." }
                // Any action other than relay_on that passed validation turns the relay off.
                val wanted = action == "relay_on"
                val next = transport.request("/relay/$channel?turn=${if (wanted) "on" else "off"}", null, true)
                // The reply must echo the wanted state; a mismatch is thrown rather than assumed
                // to have worked.
                if (next.opt("ison") != wanted) throw IllegalArgumentException("Device did not confirm the requested relay state; outcome unknown.")
                result.put("channel", channel).put("on", wanted)
            }
        }
        return result
    }
}
