package cc.sylatro.app.log

import org.json.JSONObject

/**
 * One row in the central event log.
 */
data class LogEntry(
    val id: Long = 0,
    val ts: Long,
    val channel: String,          // audit | diagnostic | agent
    val level: String = "info",   // debug | info | warn | error
    val kind: String,             // request, setting, agent, grant, pairing, interaction, share, file, service, …
    val agentId: String? = null,
    val agent: String? = null,
    val sourceIp: String? = null,
    val method: String? = null,
    val endpoint: String? = null,
    val params: JSONObject? = null,
    val http: Int? = null,
    val result: String? = null,
    val bytesIn: Long? = null,
    val bytesOut: Long? = null,
    val durationMs: Long? = null,
    val requestId: String? = null,
    val message: String = "",
    val data: JSONObject? = null,
) {
    /**
     * JSON shape of this entry. [agentName] is written as `agent` and defaults to [agent]. Missing
     * values are written as explicit JSON nulls; missing `params` and `data` become empty objects.
     */
    fun toJson(isoTs: (Long) -> String, agentName: String? = agent): JSONObject = JSONObject()
        .put("id", id)
        .put("ts", isoTs(ts))
        .put("channel", channel)
        .put("level", level)
        .put("kind", kind)
        .put("agent", agentName ?: JSONObject.NULL)
        .put("agent_id", agentId ?: JSONObject.NULL)
        .put("source_ip", sourceIp ?: JSONObject.NULL)
        .put("method", method ?: JSONObject.NULL)
        .put("endpoint", endpoint ?: JSONObject.NULL)
        .put("params", params ?: JSONObject())
        .put("http", http ?: JSONObject.NULL)
        .put("result", result ?: JSONObject.NULL)
        .put("bytes_in", bytesIn ?: JSONObject.NULL)
        .put("bytes_out", bytesOut ?: JSONObject.NULL)
        .put("duration_ms", durationMs ?: JSONObject.NULL)
        .put("request_id", requestId ?: JSONObject.NULL)
        .put("message", message)
        .put("data", data ?: JSONObject())

    /** True for HTTP statuses of 400 and above or an "error" level. */
    val isError: Boolean get() = (http ?: 0) >= 400 || level == "error"

    companion object {
        /**
         * These are the channel values. LogEntry does not check its channel against this list.
         */
        val CHANNELS = listOf("audit", "diagnostic", "agent")

        /**
         * The order is the severity order. levelRank returns the list index, so debug=0 and
         * error=3, and inserting or reordering a level shifts every rank. An unknown level also
         * ranks 0, the same as debug.
         */
        val LEVELS = listOf("debug", "info", "warn", "error")

        /**
         * These are the kind values. The constructor does not check kind against this list, so an
         * entry with another kind is still built and serialised.
         */
        val KINDS = listOf(
            "request", "setting", "agent", "grant", "pairing", "interaction", "share", "file", "service", "crash", "note",
            "feedback",
            "battery",
            "wakewords",
            "sounds",
            "schedule",
            "judgment",
            "watch",
            "capture_stored", "capture_upload", "capture_storage",
        )

        /** Ordinal severity for level filtering; unknown levels rank as the lowest. */
        fun levelRank(l: String): Int = LEVELS.indexOf(l).coerceAtLeast(0)
    }
}
