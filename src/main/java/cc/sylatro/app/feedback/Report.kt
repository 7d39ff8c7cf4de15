package cc.sylatro.app.feedback

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A feedback report: a bug or a feature request, with its captured
 * context, log lines, images and upload state.
 */
data class Report(
    val id: Long,                      // local id
    val kind: ReportKind,
    val description: String,
    val noAutofix: Boolean,
    val status: ReportStatus,
    val createdAt: Long,
    val updatedAt: Long,
    val captureSource: String,         // where it came from, e.g. agent | agent_api | form
    val agentId: String?,              // id of the filing agent, if an agent filed it
    val agent: String?,                // null = the owner filed it
    val context: JSONObject,           // context captured with the report
    val log: JSONArray,                // app-log lines
    val images: List<String>,          // attached images
    val lastBy: String?,               // who last updated it, if known
    // Remote tracking (team server)
    val history: List<HistoryItem> = emptyList(),
    val upload: String = "pending",    // upload state, e.g. pending | off | skipped
    val remoteId: Long? = null,        // the server's own number for it
    val uploadedAt: Long = 0,
    val uploadError: String? = null
) {
    /** Public reference: the capture source's letter plus the server's number.
     *  Null until a positive server number is known. */
    val ref: String?
        get() = remoteId?.takeIf { it > 0 }?.let { ReportRef.of(captureSource, it) }

    /** The ref when there is one, otherwise a placeholder: "(not sent)" when
     *  sending is off or skipped, "(not sent yet)" otherwise. */
    val number: String get() = ref ?: if (upload == "off" || upload == "skipped") "(not sent)"
                               else "(not sent yet)"

    /** True if the given agent filed this report. */
    fun filedBy(agentId: String): Boolean = captureSource == "agent" && this.agentId == agentId

    /** Latest history note from the Sylatro team, if any. */
    val teamNote: String? get() = history.lastOrNull { it.by == "Sylatro team" && it.note != null }?.note

    /** The first non-blank line, trimmed and cut to 120 characters. */
    val firstLine: String
        get() = description.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(120).orEmpty()

    /** Compact summary of the report as JSON. */
    @Throws(JSONException::class)
    fun summaryJson(iso: (Long) -> String): JSONObject = JSONObject()
        .put("id", id)
        .put("ref", ref ?: JSONObject.NULL)
        .put("number", ref ?: JSONObject.NULL)
        .put("team_id", remoteId?.takeIf { it > 0 } ?: JSONObject.NULL)
        .put("kind", kind.id)
        .put("status", status.id)
        .put("first_line", firstLine)
        .put("created_at", iso(createdAt))
        .put("updated_at", iso(updatedAt))
        .put("no_autofix", noAutofix)
        .put("capture_source", captureSource)
        .put("filed_by", agent ?: "owner")
        .put("image_count", images.size)
        .put("last_updated_by", lastBy ?: JSONObject.NULL)
        .put("sent_to_team", upload)
}
