package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.CapabilityCatalog
import cc.sylatro.app.core.Agent

internal class AdmitHandler(private val server: ApiServer) {
    /** Runs the catalogue admission check for the calling agent against the request limiter. */
    suspend operator fun invoke(path: Map<String, String>, agent: Agent?) {
        // Requires a non-null agent. A null agent throws NullPointerException before admission
        // runs.
        CapabilityCatalog.admit(server.app.requests.limiter, agent!!.id, true)
    }
}
