package cc.sylatro.app.feedback

import org.json.JSONObject

/**
 * One status-history entry. id defaults to 0.
 */
data class HistoryItem(
    val at: Long,
    val status: ReportStatus,
    val by: String,
    val note: String?,
    val id: Long = 0,
    /** Entry kind, "status" unless set otherwise. */
    val kind: String = "status",
    /** Who wrote the entry, or null; uploads treat null as the owner. */
    val actor: Actor? = null,
) {
    /**
     * "at" is formatted by the given function. Unlike historyPayload, id and actor are left out.
     */
    fun toJson(iso: (Long) -> String): JSONObject = JSONObject()
        .put("at", iso(at))
        .put("kind", kind)
        .put("status", status.id)
        .put("by", by)
        .put("note", note ?: org.json.JSONObject.NULL)
}
