package cc.sylatro.app.api

import cc.sylatro.app.feedback.TeamKeys
import org.json.JSONObject

/**
 * A handled HTTP error. `http` is the HTTP status; `code` is the wire `error`
 * string; `extra` carries code-specific body fields.
 */
class ApiError(
    val http: Int,
    val code: String,
    message: String,
    val extra: Map<String, Any?> = emptyMap(),
) : Exception(message) {
    /** Renders the error body, always carrying the request_id correlation key. */
    fun toJson(requestId: String): JSONObject {
        val o = JSONObject().put("error", code).put("message", message).put("request_id", requestId)
        // Extras are written after the core fields, so a same-named key replaces them; nulls
        // become JSONObject.NULL because put with null would drop the key.
        extra.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        // Every error body carries the team report key; a value already supplied
        // in `extra` is kept, otherwise the no-phone report object is added.
        if (!o.has("report_problems")) o.put("report_problems", TeamKeys.noPhoneReport())
        return o
    }
}
