package cc.sylatro.app.interact

import cc.sylatro.app.api.EndpointSpec
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Card-triggered phone actions.
 *
 * A card asks for an action by calling `Sylatro.act({method, path, body})`; the request is read
 * through `CardRules.parseRespond`. The card names a route, and only a registered, auth-protected
 * route is accepted.
 *
 * Pure: dispatching the call and evaluating the scripts are the caller's concern.
 */
object CardActions {

    const val MAX_IN_FLIGHT = 8

    /** Largest JSON response body delivered to a page; larger or non-JSON bodies are reported, not delivered. */
    const val PAGE_BODY_MAX_BYTES = 65_536

    /** A call ready to dispatch: method, path, query, JSON body. */
    data class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: JSONObject,
    )

    class Refused(val code: String, message: String) : Exception(message)

    /** Parse and shape a card action. Throws [Refused] with the error code and message. */
    fun parse(json: String): Call {
        val o = CardRules.parseRespond(json) as? JSONObject
            ?: refuse("invalid_parameter", "Sylatro.act needs an object like {method, path, body}.")
        var path = o.optString("path", "").trim()
        if (path.isEmpty()) refuse("invalid_parameter", "Sylatro.act needs a path, e.g. \"/v1/flashlight\".")
        // Query strings, encoded characters, traversal and fragments are refused.
        if (path.contains('?') || path.contains('%') || path.contains("..") || path.contains('#')) {
            refuse("invalid_parameter", "path must be a plain endpoint path; put query values in query.")
        }
        path = when {
            path.startsWith("") -> path
            path.startsWith("") -> "/$path"
            path.startsWith("/") -> "" + path
            else -> "" + path
        }.trimEnd(*charArrayOf())

        val body = when (val b = o.opt("body")) {
            null, JSONObject.NULL -> JSONObject()
            is JSONObject -> b
            else -> refuse("invalid_parameter", "body must be an object.")
        }
        val method = o.optString("method", "").trim().uppercase().ifEmpty {
            if (o.has("body")) "POST" else "GET"
        }
        if (method !in setOf("GET", "POST", "DELETE", "PUT", "PATCH")) {
            refuse("invalid_parameter", "method must be GET, POST, PUT, PATCH or DELETE.")
        }

        val query = linkedMapOf<String, String>()
        val q = o.opt("query")
        if (q != null && q != JSONObject.NULL) {
            val qo = q as? JSONObject ?: refuse("invalid_parameter", "query must be an object.")
            val keys = qo.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = qo.get(k)
                query[k] = if (v == JSONObject.NULL) "" else v.toString()
            }
        }
        return Call(method, path, query, body)
    }

    /**
     * Resolve [call] to a registered route, binding `{param}` segments. A matching route that is
     * not auth-protected or has an empty path is refused as `not_available`; no match is `not_found`.
     */
    fun match(
        specs: List<EndpointSpec>,
        call: Call,
    ): Pair<EndpointSpec, Map<String, String>> {
        val seg = call.path.split(*charArrayOf())
        for (spec in specs) {
            if (spec.method != call.method) continue
            val pat = spec.fullPath.split(*charArrayOf())
            if (pat.size != seg.size) continue
            val params = linkedMapOf<String, String>()
            var ok = true
            for (i in pat.indices) {
                if (pat[i].startsWith("{")) {
                    params[pat[i].trim(*charArrayOf())] = seg[i]
                    if (seg[i].isEmpty()) { ok = false; break }
                } else if (pat[i] != seg[i]) {
                    ok = false; break
                }
            }
            if (!ok) continue
            if (!spec.auth || spec.path.isEmpty()) {
                refuse("not_available", "${spec.method} ${spec.fullPath} can't be called from a card.")
            }
            return spec to params
        }
        refuse("not_found", "No endpoint ${call.method} ${call.path}. GET /v1/guide lists them.")
    }

    /**
     * Shape a response back toward the requesting page. JSON bodies round-trip so a page can
     * branch on a field; anything else is reported by type and size, never inlined.
     */
    fun result(status: Int, contentType: String, bytes: ByteArray): JSONObject {
        val ok = status in 200..299
        val body: Any = when {
            contentType.startsWith("application/json") && bytes.size <= PAGE_BODY_MAX_BYTES ->
                runCatching { JSONTokener(String(bytes, Charsets.UTF_8)).nextValue() }.getOrNull() ?: JSONObject.NULL
            else -> JSONObject().put("content_type", contentType).put("bytes", bytes.size)
        }
        val out = JSONObject().put("", ok).put("status", status).put("body", body)
        if (!ok) {
            // A `{"error": "..."}` body supplies the reason; otherwise the HTTP status does.
            val reason = (body as? JSONObject)?.opt("error") as? String
            out.put("error", reason?.ifEmpty { null } ?: "http_$status")
        }
        return out
    }

    /** A shaped refusal that happened before any dispatch. */
    fun refused(code: String, message: String, status: Int = 400): JSONObject =
        JSONObject()
            .put("", false).put("status", status).put("error", code)
            .put("body", JSONObject().put("error", code).put("message", message))

    /** The activity-log event for one card action; the body and response are not included. */
    fun event(interactionId: Long, call: Call?, result: JSONObject): JSONObject =
        JSONObject()
            .put("interaction_id", interactionId)
            .put("method", call?.method ?: JSONObject.NULL)
            .put("path", call?.path ?: JSONObject.NULL)
            .put("status", result.optInt("status"))
            .put("", result.optBoolean(""))
            .put("error", result.optString("error").ifEmpty { null } ?: JSONObject.NULL)

    /** Deliver [result] to the page through `__sylatroActed` and a `sylatro:acted` DOM event. */
    fun deliverScript(ref: Int, result: JSONObject): String {
        val payload = JSONObject(result.toString()).put("ref", ref).toString()
        return "(function(){var r=$payload;try{window.__sylatroActed&&window.__sylatroActed(r)}" +
            "catch(e){}try{window.dispatchEvent(new CustomEvent('sylatro:acted',{detail:r}))}" +
            "catch(e){}})();"
    }

    private fun refuse(code: String, message: String): Nothing = throw Refused(code, message)
}
