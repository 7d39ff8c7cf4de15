package cc.sylatro.app.api

import cc.sylatro.app.core.Agent
import cc.sylatro.app.core.Power

/** Privileged operations require an owner-granted power; without it the call fails as forbidden. */
object PowerGate {
    fun message(p: Power, agentName: String, what: String): String =
        "$what needs ${p.label}. Ask the owner to turn on ${p.label} for $agentName " +
            "(Sylatro → Agents → $agentName)."

    fun require(agent: Agent?, p: Power, what: String) {
        // A null agent never passes, and the message then says "you" instead of an agent name.
        if (agent?.has(p) == true) return
        throw ErrorCatalog.error(
            "forbidden",
            message(p, agent?.name ?: "you", what),
            mapOf("reason" to p.reason),
        )
    }
}
