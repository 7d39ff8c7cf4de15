package cc.sylatro.app.ui.agents

import cc.sylatro.app.outbound.OutboundEntry

/**
 * The external tools Sylatro can power, with pure helpers for mapping outbound
 * services to tools, finding each tool's last call and resolving its state.
 */
object ExternalTools {

    /** Which tool a service or row refers to. */
    enum class Id { JEV, CLEF, REPORTS, RELAY, WATCH, UPDATES }

    /** What the tool reads at a glance. */
    enum class State {
        /** On, and one of the two key tools (Jev or Clef). */
        READY,

        /** On, for any other tool. */
        ON,

        /** Switched off. */
        OFF,

        /** Automation is paused. */
        PAUSED,

        /** Not available and the agent owns no keys for it. */
        MISSING
    }

    /**
     * The inputs state() reads. A tool that isn't available but has own keys is not MISSING.
     */
    data class Facts(
        val available: Boolean,
        val on: Boolean = true,
        val ownKeys: List<String> = emptyList()
    )

    data class LastCall(val at: Long, val ok: Boolean)

    /**
     * Which tool an outbound-call service belongs to.
     * Null for services that aren't an external tool.
     */
    fun of(service: String): Id? = when {
        "Jev" in service -> Id.JEV
        "Clef" in service -> Id.CLEF
        /**
         * Sylatro services must match exactly, while Jev and Clef match as substrings; a name
         * containing both maps to JEV.
         */
        service == "Sylatro team backend" -> Id.REPORTS
        service == "Sylatro relay" -> Id.RELAY
        service == "Sylatro remote view" -> Id.WATCH
        service == "Sylatro updates" -> Id.UPDATES
        else -> null
    }

    /**
     * Newest call per tool. Rows whose error starts with "paused" are not
     * calls and are skipped. [entries] need not be ts-ordered: every tool is
     * compared against its own max.
     */
    fun lastCalls(entries: List<OutboundEntry>): Map<Id, LastCall> {
        val hits = HashMap<Id, LastCall>()
        for (e in entries) {
            if (e.error?.startsWith("paused") == true) continue
            val id = of(e.service) ?: continue
            // Equal timestamps keep the row seen first, so for ties the earlier list position
            // wins.
            if (hits[id]?.let { e.ts <= it.at } == true) continue
            hits[id] = LastCall(e.ts, e.ok)
        }
        return hits
    }

    /**
     * Checks run in this order: pause, then missing, then off, then ON or READY.
     */
    fun state(id: Id, f: Facts, paused: Boolean): State = when {
        // The global pause wins over every other fact.
        paused -> State.PAUSED
        // A tool the agent owns nothing of is unreachable.
        !f.available && f.ownKeys.isEmpty() -> State.MISSING
        // Unavailable tools that have own keys also reach this check.
        !f.on -> State.OFF
        // Only the two key tools can read READY; the rest read ON.
        id != Id.JEV && id != Id.CLEF -> State.ON
        else -> State.READY
    }
}
