package cc.sylatro.app.remoteview

import cc.sylatro.app.log.LogEntry
import org.json.JSONObject
import java.util.Locale

/**
 * Turns log entries into remote-view lines.
 */
object RemoteViewLines {
    /** Log kinds that may become viewer lines. */
    val KINDS = setOf(
        "request", "wakewords", "sounds", "interaction", "judgment", "feedback",
    )

    // Request endpoints never shown to the viewer: Sylatro self-management
    // (status polling, log paging, event stream, docs, capabilities, arm/consent checks).
    private val IGNORE = listOf(
        Regex("^/v1/health$"), Regex("^/v1/capabilities"), Regex("^/v1/log"),
        Regex("^/v1/events"), Regex("^/v1/guide"), Regex("^/v1/openapi"),
        Regex("^/v1/camera/arm"), Regex("^/v1/screen/grant"),
        Regex("^/v1/adb/(setup|status)"), Regex("^/v1/listen"),
        Regex("^/v1/sounds$"), Regex("^/v1/outbound"), Regex("^/v1/me$"),
    )

    /** Allowed endpoint shape: a versioned REST path or an mcp tool name. */
    private val ENDPOINT =
        Regex("^(/v[12](/[A-Za-z0-9_.:-]{1,40}){0,6}|mcp:[a-z_/]{1,40})$")
    private val METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE")

    /** Drops the query and replaces path segments after the version that contain
     *  a digit or are longer than 24 chars with `:id`; null when the shape isn't allowed. */
    fun endpoint(raw: String?): String? {
        // The query is cut off before the shape check, so "/v1/notes?x=1" is checked as
        // "/v1/notes". Null or empty input gives null.
        val e = raw?.substringBefore('?')?.takeIf { it.isNotEmpty() } ?: return null
        if (!ENDPOINT.matches(e)) return null
        // mcp tool names are returned unchanged, with no segment masking.
        if (e.startsWith("mcp:")) return e
        // Splitting on '/' yields "" and the version first, and both are kept. For example
        // "/v1/notes/abc123/items" becomes "/v1/notes/:id/items".
        return e.split('/')
            .mapIndexed { i, seg ->
                if (i < 2) seg else if (seg.any { it.isDigit() } || seg.length > 24) ":id" else seg
            }
            .joinToString("/")
    }

    /** A fixed phrase for non-request events; null when the event has none. */
    fun caption(e: LogEntry): String? = when (e.kind) {
        "request" -> null
        "wakewords" -> "Heard a wake word".takeIf { e.message.startsWith("Heard ") }
        "sounds" -> "Heard a sound".takeIf { e.message.startsWith("Heard a sound") }
        "judgment" -> "Asked Jev"
        "feedback" -> "Filed a bug report"
        "interaction" -> when {
            e.message.endsWith("played audio") -> "Sylatro played audio"
            e.message.startsWith("Jev showed a card") -> "Jev showed a card"
            else -> null
        }
        else -> null
    }

    /** Pet/dog monitor diagnostics are not viewer lines. */
    fun isAppletDiagnostic(e: LogEntry): Boolean = listOf("Pet monitor", "Dog monitor").any {
        e.message.contains(it, ignoreCase = true)
    } || e.data?.optString("applet") == "dog"

    /** One viewer line for the entry, or null to drop it. */
    fun line(e: LogEntry, agentName: String?): JSONObject? {
        // Entries with a non-positive id are dropped, so seq is always positive.
        if (e.kind !in KINDS || e.id <= 0) return null
        if (isAppletDiagnostic(e)) return null
        val endpoint = endpoint(e.endpoint)
        // Locale.ROOT keeps uppercasing independent of the device locale. An unknown method
        // becomes null; the line is not dropped.
        val method = e.method?.uppercase(Locale.ROOT)?.takeIf { it in METHODS }
        // Requests need an agent and an allowed, non-ignored endpoint.
        if (e.kind == "request") {
            if (e.agentId == null || endpoint == null) return null
            // IGNORE runs against the masked endpoint. Patterns without '$' also drop subpaths,
            // such as "/v1/log/page".
            if (IGNORE.any { it.containsMatchIn(endpoint) }) return null
            // Long-poll GETs are skipped.
            if (method == "GET" && e.params?.has("wait") == true) return null
        }
        val caption = if (e.kind == "request") null else caption(e)
        // Non-request entries survive only when caption() gives a phrase.
        if (e.kind != "request" && caption == null) return null
        // Any source other than these three is sent as null.
        val source = e.data?.optString("source")
            ?.takeIf { it in setOf("api", "sylatro", "jev") }
        return JSONObject()
            .put("seq", e.id)
            .put("ts", e.ts)
            .put("agent", (agentName ?: e.agent)?.take(60) ?: JSONObject.NULL)
            .put("kind", e.kind)
            .put("method", method ?: JSONObject.NULL)
            .put("endpoint", endpoint ?: JSONObject.NULL)
            .put("http", e.http ?: JSONObject.NULL)
            .put("caption", caption ?: JSONObject.NULL)
            .put("source", source ?: JSONObject.NULL)
    }

    /** Capability state for the wire. */
    fun capState(enabled: Boolean, ready: Boolean): String = when {
        // A disabled capability reports "off" even when it is ready.
        !enabled -> "off"
        !ready -> "blocked"
        else -> "on"
    }
}
