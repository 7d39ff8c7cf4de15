package cc.sylatro.app.capability

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/** The speaker's pure rules: replace modes, reply status, the status document and which audio URLs may be fetched. */
object SpeakerRules {
    /** How a new sound treats what is already queued: replace the agent's queued sounds and play after the current
     *  one, cut in now, or simply join the queue. */
    val REPLACE = setOf("after_current", "now", "queue")

    /** One queued or playing sound as the status shows it. */
    data class Entry(val id: String, val agentId: String, val agent: String, val caption: String?)

    /** Position 0 is playing; any later one is queued. A quiet phone (silent, Do Not Disturb, in a call) won't be
     *  heard, whatever the position. */
    fun replyStatus(pos: Int, quiet: Boolean): String = when {
        quiet -> "silenced"
        pos == 0 -> "playing"
        else -> "queued"
    }

    /** The status for [agentId]: its own playing sound only (another agent's shows as busy), its queue, paused and
     *  quiet. */
    fun status(agentId: String, current: Entry?, queued: List<Entry>, quiet: Boolean, paused: Boolean): JSONObject =
        JSONObject()
            .put("playing", current?.takeIf { it.agentId == agentId }?.let {
                JSONObject().put("play_id", it.id).put("agent", it.agent).put("text", it.caption ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
            .put("busy", current != null && current.agentId != agentId)
            .put("paused", paused)
            .put("queued", JSONArray(queued.filter { it.agentId == agentId }.map {
                JSONObject().put("play_id", it.id).put("text", it.caption ?: JSONObject.NULL)
            }))
            .put("quiet", quiet)

    /** An https URL with a host and no user info; the fetch itself refuses private addresses. */
    fun urlAllowed(url: String): Boolean {
        if (url.isBlank() || url.length > 2048) return false
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        return u.scheme.equals("https", ignoreCase = true) && !u.host.isNullOrBlank() && u.rawUserInfo == null
    }
}
