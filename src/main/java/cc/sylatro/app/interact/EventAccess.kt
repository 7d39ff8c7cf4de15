package cc.sylatro.app.interact

import cc.sylatro.app.core.Agent

/** Which timeline event types an agent may see, by the scope each event family needs. */
object EventAccess {
    /**
     * A type with no dot is its own family; families not listed need no scope beyond interactions.
     */
    fun allowed(agent: Agent?, type: String): Boolean {
        // A null agent, or one without interactions, sees no event type.
        if (agent == null || !agent.allows("interactions")) return false
        // The event family: the part of the type before the first dot.
        return when (type.substringBefore('.')) {
            "grant" -> agent.allows("screen_share")
            "watch" -> agent.allows("watches")
            "tour" -> agent.allows("tour") && agent.allows("location")
            "listen" -> agent.allows("wakewords")
            "schedule" -> agent.allows("schedule")
            "clipboard" -> agent.allows("clipboard")
            "file" -> agent.allows("files")
            "share" -> agent.allows("shares")
            "sound" -> agent.allows("sounds")
            else -> true
        }
    }
}
