/*
 * Turns a list of outbound ledger entries into one JSON summary for a time window, with a
 * plain-language headline. `of` makes a single pass over the entries, feeding each one into a
 * shared `Tally` for the total and into separate keyed tallies per destination, category, agent,
 * purpose, day and time bucket. It then sorts those tallies and serializes them, and derives the
 * new-host, failure and top-call lists straight from the entries. `headline`, `counts` and
 * `countBy` format what the pass collected, and `bytes` is also public for size text.
 */
package cc.sylatro.app.outbound

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.TreeMap
import java.util.TreeSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Roll the outbound ledger up into one grouped JSON document — totals plus
 * breakdowns by destination, purpose, agent and category, the time-bucketed
 * series, the biggest single calls, the hosts seen for the first time in the
 * window, and the failures.
 *
 * "New" means the host's first-ever recorded contact falls inside the window,
 * judged against the supplied firstSeen map.
 */
object OutboundSummary {

    /**
     * The `iso` formatter passed in converts every timestamp in the output, so a caller can change
     * date formatting without touching the grouping.
     */
    fun of(
        entries: List<OutboundEntry>,
        zone: ZoneId = ZoneId.systemDefault(),
        firstSeen: Map<String, Long> = emptyMap(),
        windowStart: Long? = null,
        windowEnd: Long = System.currentTimeMillis(),
        bucket: String? = null,
        iso: (Long) -> String = {
            Instant.ofEpochMilli(it).atZone(zone).toOffsetDateTime().toString()
        }
    ): JSONObject {
        val total = Tally()
        val byDest = LinkedHashMap<String, Tally>()
        // `byDest` and `destMeta` are filled together in the loop, so every destination key looked
        // up later has its service and host here.
        val destMeta = HashMap<String, Pair<String, String>>() // key -> service, host
        val byCat = LinkedHashMap<String, Tally>()
        val byAgent = LinkedHashMap<String, Tally>()
        // If one agent name appears with different ids, the id of the last entry seen wins.
        val agentId = HashMap<String, String?>()
        val byPurpose = LinkedHashMap<String, Tally>()
        val byDay = TreeMap<String, Tally>()

        // The window start is `windowStart`, else the earliest entry, else `windowEnd` when there
        // are no entries. The 2-day threshold is 172,800,000 ms, so a 47-hour window buckets by
        // hour and a 3-day one by day.
        val since = windowStart ?: entries.minOfOrNull { it.ts } ?: windowEnd
        // Bucket by hour for windows up to two days long, else by day.
        val step = bucket ?: if (windowEnd - since <= 2 * 24 * 60 * 60 * 1000) "hour" else "day"
        val byTime = TreeMap<String, Tally>()

        for (e in entries) {
            total.add(e)
            // The NUL separator keeps service "ab" with host "c" apart from service "a" with host
            // "bc".
            val dk = e.service + "\u0000" + e.host
            byDest.getOrPut(dk) { Tally() }.add(e)
            destMeta[dk] = e.service to e.host
            // An entry with several categories counts fully in each, so category totals can add up
            // to more than the grand total.
            for (c in e.categories) byCat.getOrPut(c) { Tally() }.add(e)
            byAgent.getOrPut(e.agent) { Tally() }.add(e)
            agentId[e.agent] = e.agentId
            byPurpose.getOrPut(e.purpose) { Tally() }.add(e)
            val day = Instant.ofEpochMilli(e.ts).atZone(zone).toLocalDate().toString()
            byDay.getOrPut(day) { Tally() }.add(e)
            // The bucket key comes from `timeKey`, so its format follows `step`. It is an offset
            // date-time for hours and a local date for days.
            byTime.getOrPut(timeKey(zone, step, e.ts)) { Tally() }.add(e)
        }

        // Bigger-by-bytes first, then by calls.
        fun sortedTallies(m: Map<String, Tally>) =
            m.entries.sortedWith(compareByDescending<Map.Entry<String, Tally>> { it.value.sent }
                .thenByDescending { it.value.calls })

        // A destination is marked new only when its host has a first-seen time at or after
        // `since`. A host missing from `firstSeen` is never new.
        val destinations = sortedTallies(byDest).map { (key, t) ->
            t.json(iso, detail = true).put("service", destMeta[key]!!.first)
                .put("host", destMeta[key]!!.second)
                .put("purposes", counts(t.purposes, "purpose"))
                .put("agents", counts(t.agents, "agent"))
                .put("new", firstSeen[destMeta[key]!!.second]?.let { it >= since } ?: false)
        }
        val byAgentJson = sortedTallies(byAgent).map { (agent, t) ->
            t.json(iso, detail = true).put("agent", agent)
                .put("agent_id", agentId[agent] ?: JSONObject.NULL)
                .put("destinations", counts(t.services, "service"))
        }
        // Hosts are grouped without regard to service, so a host reached by two services reports
        // the service of its first entry. The `!!` lookup holds because the filter kept only hosts
        // present in `firstSeen`.
        val newDestinations = entries.groupBy { it.host }
            .filter { firstSeen[it.key]?.let { f -> f >= since } ?: false }
            .map { (host, es) ->
                JSONObject()
                    .put("host", host)
                    .put("service", es.first().service)
                    .put("first_at", iso(firstSeen[host]!!))
                    .put("calls", es.size)
                    .put("bytes_sent", es.sumOf { it.bytesSent })
                    .put("categories", JSONArray(es.flatMap { it.categories }.toSortedSet().toList()))
                    .put("agents", JSONArray(es.map { it.agent }.distinct()))
            }.sortedBy { it.getString("first_at") }

        // Failures are grouped by the text before the first colon of the error, or by "HTTP
        // <status>" when there is no error. For example, "Timeout: read" is grouped as "Timeout".
        // Only the 20 newest failures are listed.
        val failures = entries.filter { !it.ok }
        val failuresJson = JSONObject()
            .put("count", failures.size)
            .put("by_destination", counts(countBy(failures) { it.service }, "service"))
            .put("by_error", counts(countBy(failures) { it.error?.substringBefore(':') ?: "HTTP ${it.status}" }, "error"))
            .put("recent", JSONArray(failures.sortedByDescending { it.ts }.take(20).map {
                JSONObject().put("id", it.id).put("at", iso(it.ts)).put("service", it.service)
                    .put("host", it.host).put("path", it.path).put("agent", it.agent)
                    .put("status", it.status).put("error", it.error ?: JSONObject.NULL)
            }))

        // These are the ten entries with the most bytes sent, across all destinations.
        val topCalls = JSONArray(entries.sortedByDescending { it.bytesSent }.take(10).map {
            JSONObject().put("id", it.id).put("at", iso(it.ts)).put("service", it.service)
                .put("host", it.host).put("agent", it.agent).put("purpose", it.purpose)
                .put("bytes_sent", it.bytesSent).put("categories", JSONArray(it.categories))
        })

        // `first_at_ms` and `last_at_ms` become JSON null when the entry list is empty.
        return JSONObject()
            .put("headline", headline(total, destinations, newDestinations, since, windowEnd, zone))
            .put("window", JSONObject().put("since", iso(since)).put("until", iso(windowEnd))
                .put("bucket", step))
            .put("totals", total.json(iso, detail = true)
                .put("destinations", byDest.size).put("agents", byAgent.size))
            .put("first_at_ms", entries.minOfOrNull { it.ts } ?: JSONObject.NULL)
            .put("last_at_ms", entries.maxOfOrNull { it.ts } ?: JSONObject.NULL)
            .put("by_destination", JSONArray(destinations))
            .put("by_category", JSONArray(sortedTallies(byCat).map { (c, t) ->
                t.json(iso, detail = false).put("category", c)
                    .put("destinations", counts(t.services, "service"))
                    .put("agents", counts(t.agents, "agent"))
            }))
            .put("by_agent", JSONArray(byAgentJson))
            .put("by_purpose", JSONArray(sortedTallies(byPurpose).map { (p, t) ->
                t.json(iso, detail = false).put("purpose", p)
            }))
            .put("by_day", JSONArray(byDay.map { (d, t) -> t.json(iso, detail = false).put("day", d) }))
            .put("by_time", JSONArray(byTime.map { (k, t) -> t.json(iso, detail = false).put("start", k) }))
            .put("biggest", JSONObject()
                .put("destinations", JSONArray(destinations.take(5).map {
                    // These are the first five of the already sorted destination objects, re-read
                    // through the JSON getters and reduced to four fields.
                    JSONObject().put("service", it.getString("service"))
                        .put("host", it.getString("host"))
                        .put("bytes_sent", it.getLong("bytes_sent"))
                        .put("calls", it.getInt("calls"))
                }))
                .put("agents", JSONArray(byAgentJson.take(5).map {
                    // As with destinations, these are the top five agents by bytes, then calls.
                    JSONObject().put("agent", it.getString("agent"))
                        .put("bytes_sent", it.getLong("bytes_sent"))
                        .put("calls", it.getInt("calls"))
                }))
                .put("calls", topCalls))
            .put("new_destinations", JSONArray(newDestinations))
            .put("failures", failuresJson)
    }

    /** Human plain-language paragraph of the above. */
    private fun headline(
        t: Tally, dests: List<JSONObject>, newHosts: List<JSONObject>,
        since: Long, until: Long, zone: ZoneId
    ): String {
        // The "today" wording means only that `since` and `until` fall on the same local date. It
        // is not checked against the real current date.
        val s = Instant.ofEpochMilli(since).atZone(zone)
        val u = Instant.ofEpochMilli(until).atZone(zone)
        val span = if (s.toLocalDate() == u.toLocalDate())
            "Since ${s.toLocalTime().withSecond(0).withNano(0)} today"
        else "Since ${s.toLocalDate()} ${s.toLocalTime().withSecond(0).withNano(0)}"
        // With no calls, the sentence ends here, without the destination, category or failure
        // parts.
        if (t.calls == 0) return "$span: nothing was sent off the phone."
        // At most five destinations are named. The rest are counted, so eight destinations end
        // with " and 3 more".
        val top = dests.take(5).joinToString(", ") {
            val calls = it.getInt("calls")
            "${it.getString("service")} (${bytes(it.getLong("bytes_sent"))}, $calls call${if (calls == 1) "" else "s"})"
        } + if (dests.size > 5) " and ${dests.size - 5} more" else ""
        val sb = StringBuilder(
            "$span: ${t.calls} call${if (t.calls == 1) "" else "s"} sent ${bytes(t.sent)} to " +
                "${dests.size} destination${if (dests.size == 1) "" else "s"}: $top."
        )
        // `cats` is a `TreeSet`, so the categories print in alphabetical order.
        if (t.cats.isNotEmpty()) sb.append(" Data sent: ${t.cats.joinToString(", ")}.")
        sb.append(if (t.failed == 0) " None failed." else " ${t.failed} failed.")
        if (newHosts.isNotEmpty()) {
            sb.append(" New destinations: ${newHosts.joinToString(", ") { it.getString("host") }}.")
        }
        return sb.toString()
    }

    /**
     * `Locale.ROOT` keeps the decimal point a dot. For example, 1536 gives "1.5 KB", 2,097,152
     * gives "2.0 MB" and 1023 gives "1023 bytes".
     */
    fun bytes(n: Long): String = when {
        n >= 1_048_576 -> "%.1f MB".format(Locale.ROOT, n / 1_048_576.0)
        n >= 1024 -> "%.1f KB".format(Locale.ROOT, n / 1024.0)
        else -> "$n bytes"
    }

    /** Bucket key for the time series: zoned hour start or zoned date. */
    private fun timeKey(zone: ZoneId, step: String, ts: Long): String {
        val zdt = Instant.ofEpochMilli(ts).atZone(zone)
        // Truncating in the zone keeps the offset in the key, so hours on either side of an offset
        // change get separate keys.
        return if (step == "hour") zdt.truncatedTo(ChronoUnit.HOURS).toOffsetDateTime().toString()
        else zdt.toLocalDate().toString()
    }

    /** `[{<name>, calls, bytes_sent}]` sorted bigger-by-bytes first, then by calls. */
    private fun counts(map: Map<String, LongArray>, name: String): JSONArray =
        JSONArray(map.entries.sortedWith(compareByDescending<Map.Entry<String, LongArray>> { it.value[1] }
            .thenByDescending { it.value[0] })
            .map { JSONObject().put(name, it.key).put("calls", it.value[0]).put("bytes_sent", it.value[1]) })

    /**
     * Each value slot follows the same layout as in `Tally`, with [0] as the call count and [1] as
     * bytes sent, which is the layout `counts` reads.
     */
    private fun countBy(list: List<OutboundEntry>, key: (OutboundEntry) -> String) =
        LinkedHashMap<String, LongArray>().also { m ->
            list.forEach { val ls = m.getOrPut(key(it)) { LongArray(2) }; ls[0]++; ls[1] += it.bytesSent }
        }

    /**
     * `Tally` is a mutable accumulator filled only through `add` and read through its fields or
     * `json`.
     */
    private class Tally {
        var calls = 0; var failed = 0; var sent = 0L; var received = 0L
        /**
         * These sentinels are only meaningful once `calls` is above zero, which is why `json`
         * writes null times for an empty tally.
         */
        var first = Long.MAX_VALUE; var last = 0L
        val cats = TreeSet<String>()
        val purposes = LinkedHashMap<String, LongArray>()
        val agents = LinkedHashMap<String, LongArray>()
        val services = LinkedHashMap<String, LongArray>()

        fun add(e: OutboundEntry) {
            calls++; if (!e.ok) failed++
            sent += e.bytesSent; if (e.bytesReceived > 0) received += e.bytesReceived
            first = minOf(first, e.ts); last = maxOf(last, e.ts)
            cats.addAll(e.categories)
            // This keeps per-purpose, per-agent and per-service counts inside each tally, using
            // the same two-slot arrays as `countBy`.
            listOf(purposes to e.purpose, agents to e.agent, services to e.service).forEach { (m, k) ->
                val ls = m.getOrPut(k) { LongArray(2) }; ls[0]++; ls[1] += e.bytesSent
            }
        }

        fun json(iso: (Long) -> String, detail: Boolean) = JSONObject()
            .put("calls", calls).put("failed", failed)
            .put("bytes_sent", sent).put("bytes_received", received)
            .apply {
                // With `detail` off, only the four numeric fields are written, as in the category,
                // purpose, day and time lists.
                if (detail) put("categories", JSONArray(cats.toList()))
                    .put("first_at", if (calls > 0) iso(first) else JSONObject.NULL)
                    .put("last_at", if (calls > 0) iso(last) else JSONObject.NULL)
            }
    }
}
