package cc.sylatro.app.log

import java.time.OffsetDateTime

/**
 * The filters behind one Log query. [where] builds the WHERE clause and its
 * arguments; every value is bound, never spliced into the SQL.
 *
 * [minLevel] is a floor, not an exact match: `warn` returns warnings and
 * errors.
 */
data class LogQuery(
    val channels: List<String> = emptyList(),
    val agentIds: List<String>? = null,
    val kinds: List<String> = emptyList(),
    val endpointPrefix: String? = null,
    val result: String? = null,
    val minLevel: String? = null,
    val sinceId: Long? = null,
    val sinceTs: Long? = null,
    val untilId: Long? = null,
    val untilTs: Long? = null,
    val q: String? = null,
    val limit: Int = 100,
    val ascending: Boolean = false,
    val cursor: Long? = null,
) {
    /** Ordering rides on `id`. */
    val orderBy: String get() = if (ascending) "id ASC" else "id DESC"

    /** The WHERE clause and its bound arguments. */
    fun where(): Pair<String, Array<String>> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()

        if (channels.isNotEmpty()) {
            clauses.add("channel IN (${channels.joinToString(",") { "?" }})")
            args.addAll(channels)
        }

        agentIds?.let { ids ->
            val sql = mutableListOf<String>()
            val named = ids.filter { it.isNotEmpty() }
            if (named.isNotEmpty()) {
                sql.add("agent_id IN (${named.joinToString(",") { "?" }})")
                args.addAll(named)
            }
            // An empty id stands for the system agent, whose rows carry a NULL agent_id, so it is
            // matched with IS NULL rather than bound as an empty string.
            if (ids.any { it.isEmpty() }) sql.add("agent_id IS NULL")
            // A filter that matched nothing selects nothing; `0` rather than
            // an empty clause, which would read as "no filter".
            clauses.add(if (sql.isEmpty()) "0" else sql.joinToString(" OR ", "(", ")"))
        }

        if (kinds.isNotEmpty()) {
            clauses.add("kind IN (${kinds.joinToString(",") { "?" }})")
            args.addAll(kinds)
        }

        endpointPrefix?.let {
            clauses.add("endpoint LIKE ? ESCAPE '\\'")
            // The prefix is escaped first so that only the trailing % acts as a wildcard.
            args.add(like(it) + "%")
        }

        result?.let {
            // Only "ok" and "error" are written as literals; "error" checks http and level, not
            // the result column, and any other value is bound.
            when (it) {
                "ok"    -> clauses.add("result = 'ok'")
                "error" -> clauses.add("(http >= 400 OR level = 'error')")
                else    -> { clauses.add("result = ?"); args.add(it) }
            }
        }

        minLevel?.let {
            // Keeps the levels from the given one's rank onward, which makes this a floor rather
            // than an exact match; parse has already checked the level is one of LEVELS.
            val floor = LogEntry.LEVELS.drop(LogEntry.levelRank(it))
            clauses.add("level IN (${floor.joinToString(",") { "?" }})")
            args.addAll(floor)
        }

        sinceId?.let { clauses.add("id > ?"); args.add(it.toString()) }
        sinceTs?.let { clauses.add("ts >= ?"); args.add(it.toString()) }
        untilId?.let { clauses.add("id < ?"); args.add(it.toString()) }
        untilTs?.let { clauses.add("ts <= ?"); args.add(it.toString()) }

        q?.let {
            clauses.add("(message LIKE ? ESCAPE '\\' OR endpoint LIKE ? ESCAPE '\\')")
            // The same pattern is bound twice, once for each placeholder.
            val contains = "%" + like(it) + "%"
            args.add(contains); args.add(contains)
        }

        // Paging rides on the id the cursor was minted from.
        cursor?.let { clauses.add(if (!ascending) "id < ?" else "id > ?"); args.add(it.toString()) }

        // "1" keeps the clause valid when there are no filters, so callers can always add WHERE.
        return (if (clauses.isEmpty()) "1" else clauses.joinToString(" AND ")) to args.toTypedArray()
    }

    companion object {
        const val MAX_LIMIT = 500

        /** Escape a free-text needle for a `LIKE` pattern. */
        private fun like(s: String) =
            s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

        /**
         * Build a query from web query parameters. The names `sylatro`,
         * `bridget` (any case) and `system` stand for the system agent ("");
         * any other name goes through [resolveAgent], which returns the
         * agent's id or null when no such agent exists. An unknown name is an
         * error rather than an empty result.
         */
        fun parse(
            p: Map<String, String>,
            resolveAgent: (String) -> String?,
            parseIso: (String) -> Long? = Companion::iso,
        ): LogQuery {
            fun list(key: String) = p[key]?.split(",")
                ?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

            val channels = list("channel")
            channels.firstOrNull { it !in LogEntry.CHANNELS }?.let {
                throw QueryError("channel must be audit, diagnostic or agent")
            }

            val kinds = list("kind")
            kinds.firstOrNull { it !in LogEntry.KINDS }?.let {
                throw QueryError("unknown kind \"$it\"")
            }

            // Any agent key, even an empty one, makes a filter; "agent=" yields an empty list,
            // which where() turns into "0" and so selects nothing.
            val agentIds = if (p["agent"] != null)
                list("agent").map { name ->
                    if (name.equals("sylatro", true) || name.equals("bridget", true) || name == "system") ""
                    else resolveAgent(name) ?: throw QueryError("no agent called \"$name\"")
                }
            else null

            val level = p["level"]
            if (level != null && level !in LogEntry.LEVELS)
                throw QueryError("level must be debug, info, warn or error")

            val limit = p["limit"]?.let {
                // A limit that is not a number, or is outside 1 to MAX_LIMIT, is an error rather
                // than being clamped.
                it.toIntOrNull()?.takeIf { n -> n in 1..MAX_LIMIT }
                    ?: throw QueryError("limit must be 1 to $MAX_LIMIT")
            } ?: 100

            val order = p["order"] ?: "desc"
            if (order != "asc" && order != "desc") throw QueryError("order must be asc or desc")

            val (sinceId, sinceTs) = idOrTime(p["since"], "since", parseIso)
            val (untilId, untilTs) = idOrTime(p["until"], "until", parseIso)

            val cursor = p["cursor"]?.let {
                decodeCursor(it) ?: throw QueryError("cursor is not valid")
            }
            val endpoint = p["endpoint"]?.takeIf { it.isNotEmpty() }
            val resultFilter = p["result"]?.takeIf { it.isNotEmpty() }
            // Caps the search needle at 200 characters.
            val q = p["q"]?.takeIf { it.isNotEmpty() }?.take(200)

            return LogQuery(
                channels = channels, agentIds = agentIds, kinds = kinds,
                endpointPrefix = endpoint, result = resultFilter, minLevel = level,
                sinceId = sinceId, sinceTs = sinceTs, untilId = untilId, untilTs = untilTs,
                q = q, limit = limit, ascending = order == "asc", cursor = cursor,
            )
        }

        // Accept either an id (what the cursor carries) or an ISO time.
        private fun idOrTime(v: String?, name: String, parseIso: (String) -> Long?): Pair<Long?, Long?> {
            // An empty value counts the same as a missing one.
            if (v.isNullOrEmpty()) return null to null
            // A bare number is always read as a log id, never as a time, and a negative one is
            // rejected.
            v.toLongOrNull()?.let {
                if (it < 0) throw QueryError("$name must not be negative")
                return it to null
            }
            return null to (parseIso(v) ?: throw QueryError("$name must be a log id or an ISO time"))
        }

        /** Parse an ISO-8601 instant to epoch millis, null when it is not one. */
        fun iso(s: String): Long? =
            runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()

        /**
         * A cursor is the `id` of the last row returned, as "c" followed by
         * the id in base 36.
         */
        fun encodeCursor(id: Long): String = "c" + id.toString(36)
        /**
         * For example, encodeCursor(100) gives "c2s" and decodeCursor("c2s") gives 100; input
         * without the leading "c" gives null.
         */
        fun decodeCursor(c: String): Long? =
            if (c.startsWith("c")) c.drop(1).toLongOrNull(36) else null
    }
}
