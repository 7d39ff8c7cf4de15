/*
 * Serves this capability's log endpoints over HTTP. Query strings become LogQuery objects through
 * parse(), which narrows them to the agents the caller may read; app.log runs them, and the
 * entries come back as JSON, NDJSON or CSV. allowed() is the one visibility rule: parse() applies
 * it to every query, and tail mode, export and single-entry lookup apply it again to the entries
 * they get back. Notes are stored as redacted agent-channel entries behind a per-agent limiter,
 * while the device log and exit records come from DeviceDiagnostics.
 */
package cc.sylatro.app.capability

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.RateLimiter
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.log.DeviceDiagnostics
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.log.Percentile
import cc.sylatro.app.log.QueryError
import cc.sylatro.app.log.Redactor
import io.ktor.server.routing.Route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exposes the app's log store over HTTP: the request log, single entries,
 * stats, export, the device log and exit records, agent notes and the
 * deprecated audit view (channel=audit).
 *
 * Agents without super powers only read their own entries, unless the
 * app's log visibility is set to "all".
 */
class LogModule(app: BridgeApp) : Capability(app) {

    override val id = "log"
    override val titleRes = R.string.cap_log
    override val descriptionRes = R.string.cap_log_desc
    override val group = "status"

    /**
     * Each constant here has a matching handler registered in install below.
     */
    override val endpoints = listOf(
        Endpoints.LOG, Endpoints.LOG_ENTRY, Endpoints.LOG_STATS, Endpoints.LOG_EXPORT,
        Endpoints.DEVICE_LOG,
        Endpoints.DEVICE_EXITS,
        Endpoints.LOG_NOTE, Endpoints.AUDIT,
    )

    /**
     * One limiter per module instance, keyed by agent id and used only by the note endpoint.
     */
    private val noteLimiter = RateLimiter()

    /** @return agent ids this request may read, or null = no restriction. */
    private fun allowed(r: Req): List<String>? {
        // A request without an agent, or whose agent id is no longer registered, gets an empty
        // list, which narrows queries instead of lifting the limit; only null means unrestricted.
        val ident = r.agent ?: return emptyList()
        val me = app.agents.get(ident.id) ?: return emptyList()
        // Otherwise the caller sees only its own id, e.g. listOf("a1") for agent a1.
        if (me.superPowers || app.settings.logVisibility == "all") return null
        return listOf(me.id)
    }

    private fun parse(r: Req, extra: Map<String, String> = emptyMap()): LogQuery {
        // extra is applied after the query string, so values an endpoint forces, such as
        // channel=audit, replace what the client sent.
        val params = r.queries.toMutableMap()
        params.putAll(extra)
        // "me" in an agent filter stands for the calling agent
        params["agent"]?.let { s ->
            params["agent"] = s.split(",").joinToString(",") {
                // Tokens are trimmed and "me" becomes the caller's id: "me, bob" for agent a1
                // gives "a1,bob"; with no agent, "me" stays literal.
                if (it.trim() == "me") r.agent?.id ?: it.trim() else it.trim()
            }
        }
        val q = try {
            // wait and format belong to the endpoints, not to the query; agent names resolve by id
            // first and then by display name.
            LogQuery.parse(params - "wait" - "format", resolveAgent = { name ->
                app.agents.get(name)?.id ?: app.agents.byName(name)?.id
            })
        } catch (e: QueryError) {
            // Only QueryError becomes invalid_parameter; any other exception passes through
            // unchanged.
            throw ErrorCatalog.error("invalid_parameter", e.message ?: "Bad log query.")
        }
        val allowed = allowed(r) ?: return q
        val ids = q.agentIds
        // Requested ids are intersected with the allowed ones: with allowed [a1], agent=a1,a2
        // keeps [a1] and agent=a2 leaves an empty list; with no agent filter, the allowed list
        // itself becomes the filter.
        return q.copy(agentIds = if (ids != null) ids.filter { it in allowed } else allowed)
    }

    private fun json(e: LogEntry): JSONObject {
        // The current registry name wins, so a renamed agent shows its new name; the name stored
        // on the entry is the fallback.
        val name = e.agentId?.let { app.agents.get(it)?.name } ?: e.agent
        return e.toJson(::isoAt, name)
    }

    override fun Route.install(api: ApiServer) {
        api.endpoint(this, Endpoints.LOG) { r ->
            val query = parse(r)
            // Default 0 means a plain query; values are clamped to 0..55 seconds.
            val wait = intArg(r, "wait", 0, 0, 55)
            val entries = if (wait <= 0) {
                api.app.log.query(query)
            } else {
                // tail mode: wait up to `wait` seconds for entries after since
                if (!query.ascending || query.sinceId == null) {
                    throw ErrorCatalog.error(
                        "invalid_parameter",
                        "Tail mode needs order=asc and since=<log id>.",
                    )
                }
                // Each agent has a limited number of open waits; the slot is released in finally,
                // so a timeout or error does not leak it.
                val waits = api.waits
                if (!waits.enter(r.agent!!.id)) {
                    throw ErrorCatalog.error("too_many_waits", "At most 4 open waits per agent.")
                }
                // Entries returned by the wait are filtered through allowed() once more, on top of
                // the agent restriction already in the query.
                try {
                    api.app.log.waitFor(query, query.sinceId, wait * 1000L)
                } finally {
                    waits.exit(r.agent!!.id)
                }.let { entries -> allowed(r)?.let { a -> entries.filter { it.agentId in a } } ?: entries }
            }
            r.params.put("returned", entries.size)
            // A cursor is sent only for a full page: with limit 100, 100 entries give the last
            // entry's id as the cursor and 99 give null.
            Reply.Json(JSONObject()
                .put("entries", JSONArray(entries.map { json(it) }))
                // a full page means "fetch the next page" -- absence is
                // what ends the paging loop
                .put(
                    "next_cursor",
                    if (entries.size == query.limit) LogQuery.encodeCursor(entries.last().id)
                    else JSONObject.NULL,
                )
                .put("latest_id", api.app.log.latestId.value))
        }

        api.endpoint(this, Endpoints.LOG_STATS) { r ->
            val extra = mutableMapOf<String, String>()
            // the default window is the last 24 h, not from the beginning
            if (r.query("since") == null) extra["since"] = isoAt(System.currentTimeMillis() - 86_400_000)
            // Whatever filters the client sends, stats count only audit-channel request entries,
            // and the full pass carries limit 20_000.
            val query = parse(r, extra).copy(channels = listOf("audit"), kinds = listOf("request"), limit = 20_000)
            // Fewer than 500 entries means this page already covers the whole window: 499 are used
            // directly, while 500 trigger the forEach pass over everything.
            var entries = api.app.log.query(query.copy(limit = 500))
            if (entries.size >= 500) {
                // the first page is full: aggregate over the whole
                // window rather than over the newest 500
                val all = mutableListOf<LogEntry>()
                api.app.log.forEach(query) { all.add(it) }
                entries = all
            }
            Reply.Json(JSONObject()
                .put("by_agent", summarize(entries) { it.agentId?.let { i -> api.app.agents.get(i)?.name } ?: it.agent ?: "(no key)" })
                .put("by_endpoint", summarize(entries) { "${it.method} ${it.endpoint}" })
                .put("entries", entries.size))
        }

        api.endpoint(this, Endpoints.LOG_EXPORT) { r ->
            val format = r.query("format") ?: "jsonl"
            // The format is checked before streaming begins, so a bad value fails with a normal
            // error response.
            if (format != "jsonl" && format != "csv") {
                throw ErrorCatalog.error("invalid_parameter", "format must be jsonl or csv.")
            }
            val query = parse(r)
            val type = if (format == "csv") "text/csv; charset=utf-8" else "application/x-ndjson"
            // For CSV the header line is written once, before any row.
            Reply.Stream(type) { out ->
                if (format == "csv") out.write((CSV_HEADER + "\n").toByteArray(Charsets.UTF_8))
                var returned = 0
                api.app.log.forEach(query) { e ->
                    // access is re-checked per entry: a changed key, a pause
                    // or a revoked grant ends the export
                    val me = r.agent?.let { api.app.agents.get(it.id) }
                    // The agent record is fetched fresh for every entry and compared on key hash,
                    // paused state and the "log" grant.
                    if (me == null || me.keyHash != r.agent?.keyHash || me.paused || !me.allows("log")) {
                        throw ErrorCatalog.error("forbidden", "Log access changed during export.")
                    }
                    val allowed = allowed(r)
                    // allowed() is also recomputed per entry, so a visibility change takes effect
                    // mid-export; skipped entries are not counted.
                    if (allowed != null && e.agentId !in allowed) return@forEach
                    val line = if (format == "jsonl") json(e).toString() else csv(json(e))
                    val bytes = (line + "\n").toByteArray(Charsets.UTF_8)
                    out.write(bytes)
                    // bytesOut counts the UTF-8 bytes written, newline included.
                    r.bytesOut += bytes.size
                    returned++
                }
                // Set only after the loop finishes; an export ended by the forbidden error records
                // no count.
                r.params.put("returned", returned)
            }
        }

        api.endpoint(this, Endpoints.DEVICE_LOG) { r ->
            val buffer = r.query("buffer") ?: "main"
            // Lines default to 1000, clamped to 1..10000; the buffer name is passed to
            // DeviceDiagnostics as given.
            val lines = intArg(r, "lines", 1000, 1, 10000)
            Reply.Json(DeviceDiagnostics.appLog(buffer, lines))
        }

        api.endpoint(this, Endpoints.DEVICE_EXITS) { r ->
            val before = r.query("before")?.let {
                // Absent means null; "-5" or "abc" are rejected.
                it.toLongOrNull()?.takeIf { ms -> ms >= 0 }
                    ?: throw ErrorCatalog.error("invalid_parameter", "before must be a non-negative timestamp_ms.")
            }
            // Only these exact strings are accepted, so "TRUE" or "yes" are errors.
            val includeDetails = when (r.query("trace")) {
                null, "0", "false" -> false
                "1", "true" -> true
                else -> throw ErrorCatalog.error("invalid_parameter", "trace must be true or false.")
            }
            val limit = intArg(r, "limit", 20, 1, 100)
            // The exit page is read on the IO dispatcher.
            val payload = withContext(Dispatchers.IO) {
                DeviceDiagnostics.exitPage(api.app, before, limit, includeDetails)
            }
            Reply.Json(payload)
        }

        api.endpoint(this, Endpoints.LOG_NOTE) { r ->
            val ident = r.agent!!
            val message = r.body.optString("message", "")
            if (message.isBlank()) {
                throw ErrorCatalog.error("invalid_parameter", "message is required.")
            }
            // The limit is in UTF-8 bytes, not characters: 400 three-byte characters are 1200
            // bytes and fail.
            if (message.toByteArray(Charsets.UTF_8).size > 1024) {
                throw ErrorCatalog.error("invalid_parameter", "message is limited to 1 KB.")
            }
            val level = r.body.optString("level", "info")
            if (level !in LogEntry.LEVELS) {
                throw ErrorCatalog.error("invalid_parameter", "level must be debug, info, warn or error.")
            }
            val data = r.body.optJSONObject("data") ?: JSONObject()
            // data is measured as serialized JSON; a missing or non-object value becomes an empty
            // object.
            if (data.toString().toByteArray(Charsets.UTF_8).size > 4096) {
                throw ErrorCatalog.error("invalid_parameter", "data is limited to 4 KB.")
            }
            // at most 60 notes per agent and minute
            if (!noteLimiter.tryAcquire(ident.id, 60)) {
                // All validation comes before the limiter, so a rejected note never uses one of
                // the 60 slots.
                throw ErrorCatalog.error(
                    "rate_limited", "At most 60 notes per minute.",
                    mapOf("retry_after_s" to noteLimiter.retryAfterS(ident.id)),
                )
            }
            api.app.log.append(LogEntry(
                ts = System.currentTimeMillis(),
                channel = "agent", level = level, kind = "note",
                agentId = ident.id, agent = ident.name,
                sourceIp = r.source, requestId = r.requestId,
                // message and data go through the redactor before they are stored
                message = Redactor.string(message, 1024), data = Redactor.data(data),
            ))
            // Request metadata keeps only the note's length, not its text.
            r.params.put("message", "[${message.length} chars]")
            r.message = "${ident.name} wrote a note"
            Reply.Json(JSONObject().put("ok", true).put("channel", "agent"), 201)
        }

        api.endpoint(this, Endpoints.AUDIT) { r ->
            val limit = intArg(r, "limit", 50, 1, 500)
            val query = parse(r, mapOf("channel" to "audit", "limit" to limit.toString()))
            Reply.Json(JSONObject()
                .put("entries", JSONArray(api.app.log.query(query).map { json(it) }))
                .put("deprecated", "Use GET /v1/log?channel=audit. /v1/audit is removed in v3."))
        }

        // A missing or non-numeric id is rejected before any lookup.
        api.endpoint(this, Endpoints.LOG_ENTRY) { r ->
            val id = r.path("id")?.toLongOrNull()
                ?: throw ErrorCatalog.error("invalid_parameter", "id must be a log entry id.")
            // not found and not readable give the same error
            val entry = api.app.log.get(id)
            val allowed = allowed(r)
            // For unrestricted callers only a missing entry fails; for the others, another agent's
            // entry fails the same way.
            if (entry == null || (allowed != null && entry.agentId !in allowed)) {
                throw ErrorCatalog.error("not_found", "No log entry $id that you can read.")
            }
            Reply.Json(json(entry))
        }
    }

    /**
     * Groups keep the order in which their keys first appear. Per group: count, error count, and
     * p50/p95 over the non-null durations sorted ascending, each written as JSON null when
     * Percentile.of returns null; bytes_out sums with null counted as 0.
     */
    private fun summarize(entries: List<LogEntry>, key: (LogEntry) -> String): JSONArray {
        val out = JSONArray()
        entries.groupBy(key).forEach { (k, list) ->
            val durations = list.mapNotNull { it.durationMs }.sorted()
            out.put(
                JSONObject().put("key", k).put("count", list.size)
                    .put("errors", list.count { it.isError })
                    .put("p50_ms", Percentile.of(durations, 50.0) ?: JSONObject.NULL)
                    .put("p95_ms", Percentile.of(durations, 95.0) ?: JSONObject.NULL)
                    .put("bytes_out", list.sumOf { it.bytesOut ?: 0L }),
            )
        }
        return out
    }

    companion object {
        /**
         * Must list the same columns in the same order as CSV_COLS, since the header comes from
         * this string and the rows from that list.
         */
        val CSV_HEADER =
            "id,ts,channel,level,kind,agent,agent_id,source_ip,method,endpoint,http," +
            "result,bytes_in,bytes_out,duration_ms,request_id,message"

        val CSV_COLS = listOf(
            "id", "ts", "channel", "level", "kind", "agent", "agent_id",
            "source_ip", "method", "endpoint", "http", "result",
            "bytes_in", "bytes_out", "duration_ms", "request_id", "message",
        )

        /**
         * Missing or JSON-null fields become empty; a value containing a comma, quote, CR or LF is
         * quoted with inner quotes doubled, so say "hi", becomes "say ""hi"",".
         */
        fun csv(o: JSONObject): String = CSV_COLS.joinToString(",") { col ->
            val v = o.opt(col)
            val s = if (v == null || v == JSONObject.NULL) "" else v.toString()
            if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                "\"" + s.replace("\"", "\"\"") + "\""
            } else s
        }
    }
}
