package cc.sylatro.app.outbound

import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.log.QueryError

/**
 * Clamped filters for reading outbound rows.
 *
 * Response bodies are never searched: `q` reaches purposes, paths and request previews.
 */
data class OutboundQuery(
    /**
     * null = no agent filter at all. Non-null + actors empty + no ids = query nothing.
     */
    val agentIds: List<String>? = null,

    /** "phone" (sylatro/system) and/or "owner". Matched on the agent label of rows without an agent_id. */
    val actors: List<String> = emptyList(),

    /** Substring of the host or the service. */
    val destination: String? = null,

    val categories: List<String> = emptyList(),

    /** GET/POST/...; matched uppercased. */
    val method: String? = null,

    /** "ok" = status 1xx-3xx (or -1) without an error; "error" = anything else. */
    val result: String? = null,

    val sinceId: Long? = null,
    val sinceTs: Long? = null,
    val untilId: Long? = null,
    val untilTs: Long? = null,

    /** Free text over purpose, path and request_preview. Never the response body. */
    val q: String? = null,

    val limit: Int = 100,
    val ascending: Boolean = false,

    /** Page key: only rows strictly past this id, in the direction being walked. */
    val cursor: Long? = null,
) {

    /** `(where, bindArgs)`; every clause binds, nothing from the URL is ever interpolated. */
    fun where(): Pair<String, Array<String>> {
        val c = mutableListOf<String>()
        val a = mutableListOf<String>()

        // A non-null but empty agentIds still enters this block, so it ends up as the clause "0"
        // rather than no filter.
        if (agentIds != null || actors.isNotEmpty()) {
            val any = mutableListOf<String>()
            if (!agentIds.isNullOrEmpty()) {
                any += "agent_id IN (${agentIds.joinToString(",") { "?" }})"
                a += agentIds
            }
            if (actors.isNotEmpty()) {
                any += "(agent_id IS NULL AND agent IN (${actors.joinToString(",") { "?" }}))"
                a += actors
            }
            // Zero things to match matches nothing, not everything.
            c += if (any.isEmpty()) "0" else any.joinToString(" OR ", "(", ")")
        }

        destination?.let {
            // Host or service, pattern bound.
            c += "(host LIKE ? ESCAPE '\\' OR service LIKE ? ESCAPE '\\')"
            // For example, "50%_off" binds as "%50\%\_off%", so % and _ match only themselves.
            val p = "%${like(it)}%"
            a += p
            a += p
        }

        if (categories.isNotEmpty()) {
            // categories are stored as `,cat1,cat2,`, so a category never matches as a substring
            // of another. OR: "which of these things did it do".
            c += categories.joinToString(" OR ", "(", ")") { "categories LIKE ? ESCAPE '\\'" }
            // For example, "net" binds as "%,net,%", which does not match ",network,".
            a += categories.map { "%,${like(it)},%" }
        }

        method?.let {
            c += "method = ?"
            a += it.uppercase()
        }

        // Only parse guards the result value. Any other value adds no clause.
        when (result) {
            "ok" -> c += "((status BETWEEN 100 AND 399 OR status = -1) AND error IS NULL)"
            "error" -> c += "((status < 100 AND status != -1) OR status >= 400 OR error IS NOT NULL)"
        }

        // Since is exclusive on id but inclusive on ts. Until is the same.
        sinceId?.let { c += "id > ?"; a += it.toString() }
        sinceTs?.let { c += "ts >= ?"; a += it.toString() }
        untilId?.let { c += "id < ?"; a += it.toString() }
        untilTs?.let { c += "ts <= ?"; a += it.toString() }

        q?.let {
            c += "(purpose LIKE ? ESCAPE '\\' OR path LIKE ? ESCAPE '\\' OR request_preview LIKE ? ESCAPE '\\')"
            val p = "%${like(it)}%"
            a += p
            a += p
            a += p
        }

        // Strictly past the last row served, in the direction being walked.
        cursor?.let {
            // This is ANDed with since and until, so a page never leaves those bounds.
            c += if (ascending) "id > ?" else "id < ?"
            a += it.toString()
        }

        // "1" keeps the WHERE clause valid when no filter applies.
        return (if (c.isEmpty()) "1" else c.joinToString(" AND ")) to a.toTypedArray()
    }

    /**
     * The order is by id, matching the cursor comparison. Ordering by ts could skip or repeat rows
     * across pages.
     */
    val orderBy: String get() = if (ascending) "id ASC" else "id DESC"

    /**
     * Intersect with a scope; never widen one. `null` (the owner) passes through untouched. The
     * scoped query keeps only visible agent ids and drops the actor filter.
     */
    fun scopedTo(visible: List<String>?): OutboundQuery {
        if (visible == null) return this
        // Scoped callers lose the actor filter, so a request that named only actors becomes an
        // empty id list and matches nothing. A request naming no one gets every visible id. With
        // visible [a, b] and agentIds [b, c], the scoped ids are [b].
        val req = agentIds ?: if (actors.isNotEmpty()) emptyList() else visible
        return copy(agentIds = req.filter { it in visible }, actors = emptyList())
    }

    companion object {
        const val MAX_LIMIT = 500

        /** Actor labels matched as they are; any other name except sylatro/system is resolved as an agent. */
        val ACTORS = setOf("phone", "owner")

        /** Escapes the LIKE metacharacters (and the escape character) for use with `ESCAPE '\'`. */
        private fun like(v: String) = v.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

        private fun parseList(p: Map<String, String>, name: String): List<String> =
            p[name]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

        /**
         * @param resolveAgent
         *   label → agent id, null when no agent carries it.
         */
        fun parse(
            p: Map<String, String>,
            resolveAgent: (String) -> String?,
            parseIso: (String) -> Long? = LogQuery::iso,
        ): OutboundQuery {
            val actors = mutableListOf<String>()
            var agentRefs: MutableList<String>? = null
            // Here "agent=" with nothing in it yields no actors and no refs, so the query matches
            // nothing.
            if (p["agent"] != null) {
                for (raw in parseList(p, "agent")) {
                    val key = raw.lowercase()
                    when {
                        key in ACTORS -> actors += key
                        key == "sylatro" || key == "system" -> actors += "phone"
                        else -> {
                            // The list is created only when a real agent is named. It stays null
                            // when only actors are given, which keeps the actor filter from also
                            // matching nothing.
                            val ids = agentRefs ?: mutableListOf<String>().also { agentRefs = it }
                            // An unknown name fails the whole query instead of being dropped,
                            // because dropping it could widen the results.
                            ids += resolveAgent(raw) ?: throw QueryError("no agent called \"$raw\"")
                        }
                    }
                }
            }

            // An agent filter that named nothing at all matches nothing, not everything.
            val agentIds: List<String>? =
                if (p["agent"] != null && agentRefs == null && actors.isEmpty()) emptyList() else agentRefs

            // A limit outside 1..500 is rejected, not clamped.
            val limit = p["limit"]?.let {
                it.toIntOrNull()?.takeIf { n -> n in 1..MAX_LIMIT }
                    ?: throw QueryError("limit must be 1 to $MAX_LIMIT")
            } ?: 100

            val order = p["order"] ?: "desc"
            if (order != "asc" && order != "desc") throw QueryError("order must be asc or desc")

            // An empty result means no result filter.
            val result = p["result"]?.takeIf { it.isNotEmpty() }?.also {
                if (it != "ok" && it != "error") {
                    throw QueryError("result must be ok or error")
                }
            }

            val (sinceId, sinceTs) = idOrTime(p["since"], "since", parseIso)
            val (untilId, untilTs) = idOrTime(p["until"], "until", parseIso)

            val cursor = p["cursor"]?.let {
                LogQuery.decodeCursor(it) ?: throw QueryError("cursor is not valid")
            }

            val method = p["method"]?.takeIf { it.isNotEmpty() }?.also {
                // Letters only, so uppercasing at bind time gives a plain verb.
                if (!it.matches(Regex("[A-Za-z]{3,7}"))) {
                    throw QueryError("method must be like GET or POST")
                }
            }

            return OutboundQuery(
                agentIds = agentIds,
                actors = actors,
                destination = p["destination"]?.takeIf { it.isNotEmpty() }?.take(200),
                categories = parseList(p, "category").map { it.lowercase() },
                method = method,
                result = result,
                sinceId = sinceId,
                sinceTs = sinceTs,
                untilId = untilId,
                untilTs = untilTs,
                // Bounded: this reaches a LIKE pattern.
                q = p["q"]?.takeIf { it.isNotEmpty() }?.take(200),
                limit = limit,
                ascending = order == "asc",
                cursor = cursor,
            )
        }

        /** A plain outbound id as `(id, null)`, or an ISO time as `(null, ms)`. */
        private fun idOrTime(
            v: String?,
            param: String,
            parseIso: (String) -> Long?,
        ): Pair<Long?, Long?> {
            // An empty value counts as absent, not as an error.
            val raw = v?.takeIf { it.isNotEmpty() } ?: return null to null
            val asId = raw.toLongOrNull()
            return when {
                // An all-digit value is always read as an id, never as epoch milliseconds. For
                // example, "since=5" means id > 5.
                asId != null -> if (asId < 0) {
                    throw QueryError("$param must not be negative")
                } else {
                    asId to null
                }
                else -> null to (parseIso(raw)
                    ?: throw QueryError("$param must be an outbound id or an ISO time"))
            }
        }
    }
}
