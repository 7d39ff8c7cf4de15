package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.CapabilityCatalog
import cc.sylatro.app.core.Agent

/**
 * Admits the agent through the capability catalog against the request rate limiter.
 */
internal suspend fun admitAgent(server: ApiServer, agent: Agent?) {
    // A null agent throws here, so callers must pass the session's agent.
    CapabilityCatalog.admit(server.app.requests.limiter, agent!!.id, false)
}
