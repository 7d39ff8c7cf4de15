package cc.sylatro.app.outbound

import org.json.JSONArray
import org.json.JSONObject

/** One record in the outbound call log. */
data class OutboundEntry(
    val id: Long = 0,
    val ts: Long,                 // epoch ms
    val host: String,
    val service: String,
    val method: String,
    val path: String,
    val purpose: String,
    val agentId: String?,
    val agent: String,            // agent label, for display
    val categories: List<String>,
    val bytesSent: Long,
    val bytesReceived: Long,      // negative means unknown
    val status: Int,              // 0 = no status line was received
    val error: String?,
    val durationMs: Long,
    val transport: String,
    val query: JSONObject? = null,
    val headers: JSONObject? = null,
    val requestDigest: String? = null,
    val requestType: String? = null,
    val requestPreview: String? = null,
    val responseType: String? = null,
    val responsePreview: String? = null,
) {
    /** True for HTTP statuses 100..399 or [HANDED_OFF], as long as there is no [error]. */
    val ok: Boolean get() = (status in 100..399 || status == HANDED_OFF) && error == null

    /** JSON form of the entry; [bodies] adds the sent/received type and preview. */
    fun toJson(iso: (Long) -> String, bodies: Boolean = true): JSONObject =
        JSONObject()
            .put("id", id)
            .put("at", iso(ts))
            .put("ts_ms", ts)
            .put("destination", JSONObject().put("host", host).put("service", service))
            .put("method", method)
            .put("path", path)
            .put("transport", transport)
            .put("purpose", purpose)
            .put("agent", agent)
            .put("agent_id", agentId ?: JSONObject.NULL)
            .put("categories", JSONArray(categories))
            .put("bytes_sent", bytesSent)
            .put("bytes_received", if (bytesReceived < 0) JSONObject.NULL else bytesReceived)
            .put("status", if (status == HANDED_OFF) JSONObject.NULL else status)
            .put("ok", ok)
            .apply { if (status == HANDED_OFF) put("delivery", "handed_to_sdk") }
            .put("error", error ?: JSONObject.NULL)
            .put("duration_ms", durationMs)
            .also { json ->
                query?.takeIf { it.length() > 0 }?.let { json.put("query", it) }
                // As with query, headers are written only when there is at least one entry. An
                // empty object is left out rather than written as {}.
                headers?.takeIf { it.length() > 0 }?.let { json.put("headers", it) }
                // The digest is written whether or not bodies is true.
                requestDigest?.let { json.put("sent_sha256", it) }
                // When bodies is false, the "sent" and "received" keys are left out entirely
                // rather than set to null.
                if (bodies) {
                    // Once bodies is true, both keys are present, and an unknown type or preview
                    // becomes JSON null.
                    json.put("sent", JSONObject()
                        .put("type", requestType ?: JSONObject.NULL)
                        .put("preview", requestPreview ?: JSONObject.NULL))
                    json.put("received", JSONObject()
                        .put("type", responseType ?: JSONObject.NULL)
                        .put("preview", responsePreview ?: JSONObject.NULL))
                }
            }

    /**
     * HANDED_OFF must stay distinct from 0, which means no status line was received. A status of
     * -1 is outside 100..399, so ok accepts it only through the explicit check.
     */
    companion object {
        /** Sentinel `status` for requests handed off to an SDK, so no HTTP status is known. */
        const val HANDED_OFF = -1
    }
}
