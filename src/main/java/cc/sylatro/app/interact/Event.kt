package cc.sylatro.app.interact

import org.json.JSONObject

/**
 * A moment on an agent's timeline. [type] is the dotted name a client reads;
 * [data] is its payload.
 */
data class Event(
    val id: Long,
    val agentId: String,
    val type: String,
    val at: Long,
    val data: JSONObject,
) {
    /** The wire shape; the id goes out as a string. */
    fun toJson(iso: (Long) -> String): JSONObject =
        JSONObject()
            .put("id", id.toString())
            .put("type", type)
            .put("at", iso(at))
            .put("data", data)
}
