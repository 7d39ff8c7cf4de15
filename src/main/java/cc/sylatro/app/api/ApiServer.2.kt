package cc.sylatro.app.api

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.alerts.EmailGate
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.core.Agent
import kotlinx.coroutines.coroutineScope

// ─────────────────────────────────────────────────────────
// Server
// ─────────────────────────────────────────────────────────

class ApiServer(
    private val app: BridgeApp,
    private val limiter: RateLimiter,
    val mcp: McpDispatch,
) {

    // Capture endpoints are rate limited per agent and per source address.
    private fun chargeCapture(spec: EndpointSpec, agent: Agent?, source: String) {
        if (!spec.capture) return
        // Capture endpoints require an authenticated agent; a null agent throws here.
        agent!!
        if (!limiter.tryAcquire("cap-agent:${agent.id}", 10)) {
            throw ErrorCatalog.error(
                "rate_limited", "At most 10 captures per minute per agent.",
                mapOf("retry_after_s" to limiter.retryAfterS("cap-agent:${agent.id}")),
            )
        }
        if (!limiter.tryAcquire("cap-ip:$source", 30)) {
            throw ErrorCatalog.error(
                "rate_limited", "At most 30 captures per minute from one address.",
                mapOf("retry_after_s" to limiter.retryAfterS("cap-ip:$source")),
            )
        }
    }

    /**
     * coroutineScope returns only after every coroutine the block launches finishes, and a failure
     * in any of them cancels the rest.
     */
    private suspend fun runGuarded(req: Req, block: suspend (Req) -> Reply): Reply = coroutineScope {
        block(req)
    }

    // Cached responses are refused while the endpoint's capability is turned off.
    private fun requireReplayUsable(spec: EndpointSpec) {
        val capability: Capability? = app.registry.byId(spec.capability)
        // An unknown capability id (null) does not block cached responses.
        if (capability != null && !capability.enabled) {
            throw ErrorCatalog.error(
                "capability_disabled",
                "The capability is off; cached responses are unavailable.",
            )
        }
    }

    // Re-checks the agent against its current stored record before the call goes through.
    internal fun requireGrant(agent: Agent, spec: EndpointSpec) {
        val current = app.agents.get(agent.id)
            ?: throw ErrorCatalog.error("unauthorized", "Agent removed.")
        // A differing key hash means the key was rotated after this request authenticated, so the
        // old key stops working mid-flight.
        if (current.keyHash != agent.keyHash) {
            throw ErrorCatalog.error("unauthorized", "Agent key was rotated during the request.")
        }
        // Pause is checked before permissions, so a paused agent gets the pause reason rather than
        // a permission error.
        if (current.paused) {
            throw ErrorCatalog.error(
                "forbidden",
                "The owner paused ${current.name} on this phone. Wait until they resume you; don't retry before then.",
                mapOf("reason" to "agent_paused"),
            )
        }
        if (!current.allows(spec.capability)) {
            throw ErrorCatalog.error(
                "agent_not_allowed",
                "This agent does not have ${spec.capability} access. Ask the owner to update its permissions on the phone.",
            )
        }
        // Alerts are checked only after every grant check has passed.
        app.alerts.checkAgentCall(EmailGate.exempt(spec.capability))
    }

    /**
     * For example, method GET and path /status give the key "GET /status".
     */
    private fun handlerKey(spec: EndpointSpec): String = "${spec.method} ${spec.path}"
}
