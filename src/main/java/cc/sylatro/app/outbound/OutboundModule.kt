/*
 * Serves the outbound-call log as three read-only HTTP endpoints: a paged list, a summary over a
 * time window, and a single entry. Each handler builds an OutboundQuery through parse, which
 * resolves "me" and agent names and then narrows the query to the agents that visible allows the
 * caller to see. Before every read, the handler flushes the store on app.outbound inside the IO
 * dispatcher, so entries still pending appear in the reply. List and summary replies also carry
 * the recorder state, the caller's scope and a fixed coverage description, built by recording,
 * scope and coverage.
 */
package cc.sylatro.app.outbound

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.log.QueryError
import io.ktor.server.routing.Route
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The outbound capability - the owner asks "what left my phone?" and the
 * phone answers: every call this process made to a server off the
 * device, with destination, purpose, agent, data categories, bytes, status
 * and a redacted preview of what was sent and received.
 *
 * Reads are scoped: an agent sees the calls it
 * caused; a super-powered agent - or any agent while the owner has turned
 * log visibility to "all" - sees every call. The scope stanza in each
 * response says which applies.
 */
class OutboundModule(app: BridgeApp) : Capability(app) {
    /**
     * These are the capability's identifiers; endpoints advertises the same three specs that
     * install wires up below.
     */
    override val id = "outbound"
    override val titleRes = R.string.cap_outbound
    override val descriptionRes = R.string.cap_outbound_desc
    override val group = "status"
    override val endpoints = ALL

    /** null = unrestricted reads; otherwise the agents whose calls the
     *  caller may see. A caller without a known agent sees none. */
    private fun visible(r: Req): List<String>? {
        // A request with no agent, or with an agent id no longer registered, gets an empty list
        // rather than null, so the ENTRY check below refuses every entry for it.
        val agent = r.agent ?: return emptyList()
        val me = app.agents.get(agent.id) ?: return emptyList()
        // The visibility setting is compared with the exact string "all". Any other value limits a
        // caller without super powers to its own id.
        return if (me.superPowers || app.settings.logVisibility == "all") null
        else listOf(me.id)
    }

    private fun parse(r: Req, extra: Map<String, String> = emptyMap()): OutboundQuery {
        // Extra entries override request parameters of the same name because putAll runs after the
        // copy. LIST and SUMMARY use this to inject a since derived from the period.
        val params = r.queries.toMutableMap().apply { putAll(extra) }
        // "me" stands for the calling agent.
        params["agent"]?.let { a ->
            params["agent"] = a.split(",").joinToString(",") {
                // Example: agent=" me, weather" from an agent with id a7 becomes "a7,weather".
                // Every token is trimmed, and "me" stays literal when the request has no agent.
                val t = it.trim()
                if (t == "me") r.agent?.id ?: t else t
            }
        }
        val q = try {
            // bodies is removed before parsing because the list handler reads it as a display
            // switch. The lambda resolves each agent token first as an id, then as a name, and
            // yields null when neither matches.
            OutboundQuery.parse(params - "bodies", { name ->
                app.agents.get(name)?.id ?: app.agents.byName(name)?.id
            })
        } catch (e: QueryError) {
            // A QueryError becomes the catalogued invalid_parameter error, keeping its message
            // when it has one.
            throw ErrorCatalog.error("invalid_parameter", e.message ?: "Bad outbound query.")
        }
        // Scoping runs after parsing; a null from visible means the query is left unrestricted.
        return q.scopedTo(visible(r))
    }

    /** Whether the recorder is on right now, and who last changed it and when. */
    private fun recording(): JSONObject {
        // outboundLogChanged is a pair of time and who changed it. When it is null, changed_at and
        // changed_by are JSON null and the off note leaves out its "since" clause.
        val on = app.settings.outboundLog
        val since = app.settings.outboundLogChanged
        return JSONObject()
            .put("on", on)
            .put("setting", "privacy.outbound_log")
            .put("changed_at", since?.let { isoAt(it.first) } ?: JSONObject.NULL)
            .put("changed_by", since?.second ?: JSONObject.NULL)
            .put("note", when {
                // The note depends only on the on flag; the change time appears in the text only
                // when recording is off.
                on -> "Every call off the phone is being recorded."
                else -> "The outbound log is off${since?.let {
                    " since ${isoAt(it.first)} (turned off by ${it.second})"
                } ?: ""}: calls made since then are NOT recorded. " +
                    "Entries from before stay readable until retention removes them."
            })
    }

    /** period=today|24h|7d|30d -> the window start (for period=today:
     *  local midnight), or null when no period is given. */
    private fun periodStart(r: Req): Long? {
        // Windows are fixed offsets from now: 86,400,000 ms is one day, so 7d starts 604,800,000
        // ms ago. "today" instead uses the device's default time zone, so at 09:30 local it
        // reaches back 9.5 hours, not 24.
        val now = System.currentTimeMillis()
        return when (r.query("period")) {
            // An empty period counts as absent; any value outside the four listed throws and
            // echoes the bad value.
            null, "" -> null
            "today" -> LocalDate.now()
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            "24h" -> now - 86_400_000L
            "7d" -> now - 7L * 86_400_000L
            "30d" -> now - 30L * 86_400_000L
            else -> throw ErrorCatalog.error(
                "invalid_parameter", "period must be today, 24h, 7d or 30d (got ${r.query("period")}).")
        }
    }

    /** Which calls the caller can see, and the rule behind it. */
    private fun scope(r: Req): JSONObject = JSONObject()
        .put("sees", if (visible(r) == null) "all" else "own")
        .put("rule", "Agents see the calls they caused; agents with Agent Super " +
            "Powers, or all agents while the owner's log visibility is \"all\", " +
            "see every call.")

    /**
     * Every handler flushes and reads the store inside withContext(Dispatchers.IO), keeping disk
     * work off the request's dispatcher.
     */
    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(LIST) { r ->
                // A period names the window only when no explicit since is given.
                val period = periodStart(r)
                // periodStart runs first, so an invalid period is rejected even when an explicit
                // since will win. Example: period=7d with no since injects since as the ISO time
                // seven days back.
                val sinceIso = if (period != null && r.query("since") == null) isoAt(period) else null
                val q = parse(r, if (sinceIso != null) mapOf("since" to sinceIso) else emptyMap())
                // Previews default to on. When bodies is given, only "1" or "true" keep them, so
                // "yes" or "TRUE" turns them off.
                val bodies = r.query("bodies")?.let { it == "1" || it == "true" } ?: true
                val entries = withContext(Dispatchers.IO) {
                    api.app.outbound.flush() // write pending entries before reading
                    api.app.outbound.query(q)
                }
                r.params.put("returned", entries.size)
                // next_cursor is the last entry's id only when the page is full (size equals
                // q.limit); a shorter page means no more entries. A page that ends exactly on the
                // last matching entry still gets a cursor, and the next page is then empty.
                Reply.Json(JSONObject()
                    .put("entries", JSONArray(entries.map { it.toJson(::isoAt, bodies) }))
                    .put("next_cursor",
                        if (entries.size == q.limit) LogQuery.encodeCursor(entries.last().id)
                        else JSONObject.NULL)
                    .put("latest_id", api.app.outbound.latestId())
                    .put("recording", recording())
                    .put("scope", scope(r))
                    .put("coverage", coverage()))
            }

            endpoint(SUMMARY) { r ->
                // The analysis window: an explicit since, else the period,
                // else the last 30 days.
                val now = System.currentTimeMillis()
                // fallback is computed only when since is absent: the period's start, else 30 days
                // back (now minus 2,592,000,000 ms). With an explicit since, period is never read,
                // so an invalid period passes here, unlike in LIST.
                val fallback = if (r.query("since") == null) periodStart(r) ?: (now - 30L * 86_400_000L) else null
                // An empty bucket counts as none. Any value other than hour or day is rejected
                // before the store is read.
                val bucket = r.query("bucket")?.takeIf { it.isNotEmpty() }
                if (bucket != null && bucket != "hour" && bucket != "day") {
                    throw ErrorCatalog.error("invalid_parameter", "bucket must be hour or day.")
                }
                val q = parse(r, if (fallback != null) mapOf("since" to isoAt(fallback)) else emptyMap())
                // all returns every matching entry, newest first, not a single page. firstSeen is
                // read with the same scoped query in the same IO block after the flush.
                val (entries, firstSeen) = withContext(Dispatchers.IO) {
                    api.app.outbound.flush()
                    api.app.outbound.all(q, newestFirst = true) to
                        api.app.outbound.firstSeen(q)
                }
                r.params.put("entries", entries.size)
                // The window start prefers the fallback, then the parsed since time, then the
                // oldest entry's ts, and is null when none of these exists. The window end is the
                // parsed until time, else now.
                val summary = OutboundSummary.of(
                    entries, firstSeen = firstSeen,
                    windowStart = fallback
                        ?: q.sinceTs
                        ?: entries.minOfOrNull { it.ts },
                    windowEnd = q.untilTs ?: now,
                    bucket = bucket,
                    iso = ::isoAt,
                )
                // The summary object is extended in place with the entry count and the same
                // recording, scope and coverage stanzas that LIST returns.
                Reply.Json(summary
                    .put("entries", entries.size)
                    .put("recording", recording())
                    .put("scope", scope(r))
                    .put("coverage", coverage()))
            }

            // A missing or non-numeric id is rejected before the store is flushed or read.
            endpoint(ENTRY) { r ->
                val id = r.path("id")?.toLongOrNull()
                    ?: throw ErrorCatalog.error("invalid_parameter", "id must be an outbound entry id.")
                val entry = withContext(Dispatchers.IO) {
                    api.app.outbound.flush()
                    api.app.outbound.get(id)
                }
                val seesAll = visible(r) == null
                // An entry the caller may not read gets the same not_found as a missing one, so
                // its existence is not revealed. The !! holds because seesAll is false only when
                // visible returned a list.
                if (entry == null || (!seesAll && entry.agentId !in visible(r)!!)) {
                    throw ErrorCatalog.error("not_found", "No outbound entry $id that you can read.")
                }
                // A single entry always includes its sent and received previews.
                Reply.Json(entry.toJson(::isoAt, bodies = true))
            }
        }
    }

    companion object {
        /**
         * These filters are shared by LIST and SUMMARY and only describe the parameters; parsing
         * and validation happen in OutboundQuery.parse and the handlers.
         */
        private val filters = listOf(
            Param("since", "string", "Outbound id (exclusive) or ISO time"),
            Param("until", "string", "Outbound id or ISO time"),
            Param("destination", "string", "Text in the host or service name, e.g. met.no, jev, relay"),
            Param("agent", "string",
                "Comma list of agent names or ids; me; phone or owner for calls " +
                    "nobody's agent caused"),
            Param("category", "string",
                "Comma list of data categories, any of them, e.g. location_1km,image,install_id"),
            Param("method", "string", "GET, POST, SEND (relay frames)…"),
            Param("result", "string", "ok or error", enum = listOf("ok", "error")),
            Param("q", "string", "Text in the purpose, path or sent preview"),
        )
        /**
         * LIST uses this period parameter. SUMMARY declares its own, whose description gives the
         * 30-day default it applies.
         */
        private val period = Param("period", "string",
            "today, 24h, 7d or 30d (since overrides it)",
            enum = listOf("today", "24h", "7d", "30d"))

        /**
         * The returns text documents the list reply's fields, including the recording, scope and
         * coverage stanzas that the handler appends.
         */
        val LIST = EndpointSpec("GET", "/outbound", "outbound",
            "Every call this phone made to a server off the device: destination, " +
                "purpose, which agent caused it, the data categories sent, bytes, " +
                "status, time, and a redacted preview of what was sent and received",
            query = filters + listOf(period,
                Param("limit", "integer", "1-500, default 100"),
                Param("order", "string", "desc (default) or asc", enum = listOf("desc", "asc")),
                Param("cursor", "string", "next_cursor from the previous page"),
                Param("bodies", "boolean", "false leaves out the sent/received previews (default true)")),
            returns = "entries[id, at, destination{host, service}, method, path, " +
                "purpose, agent, agent_id, categories[], bytes_sent, bytes_received, " +
                "status, ok, error, duration_ms, query, headers (secrets redacted), " +
                "sent_sha256, sent{type, preview}, received{type, preview}], " +
                "next_cursor, latest_id, recording{on, changed_at, changed_by, note}, " +
                "scope{sees: own|all}, coverage{recorded[], not_recorded[]}",
            example = "GET /v1/outbound?destination=met.no&limit=20",
            errors = listOf("invalid_parameter"))

        val SUMMARY = EndpointSpec("GET", "/outbound/summary", "outbound",
            "Analysis of what left the phone, in one call: a plain-language " +
                "headline, totals, trends by hour or day, the biggest destinations, " +
                "agents and calls, destinations first seen in the window, failures, " +
                "and for each destination the data categories, purposes and agents " +
                "it received",
            query = filters + listOf(
                Param("period", "string", "today, 24h, 7d or 30d (default 30d; since overrides it)",
                    enum = listOf("today", "24h", "7d", "30d")),
                Param("bucket", "string", "Trend step: hour or day (default hour for windows up to 48 h)",
                    enum = listOf("hour", "day"))),
            returns = "headline (\"Since 00:00 today: 7 calls sent 4.9 KB to 3 " +
                "destinations: ...\"), window{since, until, bucket}, totals{calls, " +
                "failed, bytes_sent, bytes_received, categories[], destinations, " +
                "agents}, by_destination[{service, host, calls, failed, bytes, " +
                "categories[], purposes[], agents[], first_at, last_at, new}], " +
                "by_category[{category, destinations[], agents[]}], by_agent[{agent, " +
                "destinations[]}], by_purpose[], by_day[], by_time[], biggest" +
                "{destinations[], agents[], calls[]}, new_destinations[{host, " +
                "first_at, categories[]}], failures{count, by_destination[], " +
                "by_error[], recent[]}, recording{on, changed_at, changed_by}, " +
                "scope, coverage",
            example = "GET /v1/outbound/summary?period=today",
            errors = listOf("invalid_parameter"))

        /**
         * ENTRY declares no query parameters; its id comes from the path and must parse as a Long.
         */
        val ENTRY = EndpointSpec("GET", "/outbound/{id}", "outbound",
            "One outbound entry with its previews",
            example = "GET /v1/outbound/412",
            returns = "the entry", errors = listOf("not_found", "invalid_parameter"))

        /**
         * This list is what endpoints exposes, so any new spec must be added here and routed in
         * install.
         */
        val ALL = listOf(LIST, SUMMARY, ENTRY)

        /**
         * What the outbound log records and what it does not, shipped with
         * the list and summary replies.
         */
        fun coverage() = JSONObject()
            .put("recorded", org.json.JSONArray(listOf(
                "Northwind team backend: bug reports, report status sync, install registration, agent team keys",
                "Jev decisions (team backend, forwarded to TypeSafe)",
                "MET Norway weather (location rounded to about 1 km)",
                "northwind.example: usage counts and email alerts",
                "The relay: enrollment, socket, agent list, push token and every " +
                    "relayed reply",
                "App update check and download, wake-word model download, ML Kit " +
                    "translation model download",
                "Agent-chosen destinations: interaction callbacks, webhooks, " +
                    "schedule send_to, manifest and downloads, audio URLs",
                "Capture uploads to the agent's or the owner's URL",
                "Sentry crash reports (a summary; the SDK sends them) and Firebase " +
                    "push registration")))
            .put("not_recorded", org.json.JSONArray(listOf(
                "Replies to agents over the direct Tailscale API: they are in /v1/log (bytes_out), not here",
                "Traffic made by Google Play services and the Firebase SDK on their own (push delivery, token refresh)",
                "Tailscale's own control traffic, DNS lookups, and other apps on the phone")))
            .put("retention", "Up to 10,000 entries or 30 days; previews " +
                "capped at 8 KB sent and 2 KB received; keys, tokens, signatures " +
                "and secret-looking URL path segments never stored")
    }
}
