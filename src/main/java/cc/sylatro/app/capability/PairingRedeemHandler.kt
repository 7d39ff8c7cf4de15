/*
 * Lets an agent redeem a pairing code for its key. The handler checks that a pairing window is
 * open, then redeems the code and records the result on the request. It replies with the key, the
 * agent name and the base URL.
 */
package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import org.json.JSONObject

internal class PairingRedeemHandler(private val server: ApiServer, private val api: ApiServer) : suspend (Req) -> Reply {
    override suspend fun invoke(req: Req): Reply {
        if (!server.app.pairing.isOpen()) throw ErrorCatalog.error("pairing_closed", "No pairing window is open. Ask the owner to open one (Add agent, then Pair with code).")
        // An absent code becomes an empty string. A null redemption is recorded as an auth failure
        // for the request source before the unauthorized error is thrown.
        val w = server.app.pairing.redeem(req.body.optString("code", ""))
            ?: run { api.recordAuthFailure(req.source); throw ErrorCatalog.error("unauthorized", "Wrong pairing code.") }
        // The request message and data carry only the agent's name and id, never the key.
        req.message = "${w.agentName} fetched its key with a pairing code"; req.data = JSONObject().put("agent_id", w.agentId)
        return Reply.Json(JSONObject().put("key", w.key).put("agent", w.agentName).put("base_url", address(server.app).baseUrl))
    }
}
