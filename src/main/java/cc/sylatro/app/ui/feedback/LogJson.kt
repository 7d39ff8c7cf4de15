/*
 * Maps one JSON log row onto a LogEntry, turning absent, JSON-null and empty text into null and
 * filling channel, level, kind and ts with defaults.
 */
package cc.sylatro.app.ui.feedback

import cc.sylatro.app.feedback.FeedbackLimits
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.LogQuery
import org.json.JSONObject

/**
 * JSON → [LogEntry] for the recent-activity preview in the feedback flow.
 */
object LogJson {
    /**
     * Audit and diagnostic rows, capped at 50.
     */
    val RECENT = LogQuery(channels = listOf("audit", "diagnostic"), limit = FeedbackLimits.LOG_ENTRIES)

    fun entry(o: JSONObject): LogEntry {
        // optString gives an empty string for a missing key, so emptiness is folded into null
        // along with JSON null.
        fun JSONObject.string(key: String): String? =
            if (!isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

        // Yields null only when the key is absent or JSON null, so a stored 0 stays 0.
        fun JSONObject.long(key: String): Long? =
            if (!isNull(key) && has(key)) optLong(key) else null

        return LogEntry(
            id = o.optLong("id"),
            ts = o.string("ts")?.let { LogQuery.iso(it) } ?: 0L,
            channel = o.string("channel") ?: "audit",
            level = o.string("level") ?: "info",
            kind = o.string("kind").orEmpty(),
            agentId = o.string("agent_id"),
            agent = o.string("agent"),
            sourceIp = o.string("source_ip"),
            method = o.string("method"),
            endpoint = o.string("endpoint"),
            params = o.optJSONObject("params"),
            http = o.long("http")?.toInt(),
            result = o.string("result"),
            bytesIn = o.long("bytes_in"),
            bytesOut = o.long("bytes_out"),
            durationMs = o.long("duration_ms"),
            requestId = o.string("request_id"),
            message = o.string("message").orEmpty(),
            data = o.optJSONObject("data"),
        )
    }
}
