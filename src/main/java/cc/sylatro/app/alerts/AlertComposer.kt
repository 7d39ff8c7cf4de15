/*
 * Turns a planned batch of agent API calls into a plain-text alert email. compose sorts the batch
 * by timestamp, then writes a per-call list for EVERY_ACTION or a per-agent digest for other
 * frequencies. The private helpers format times in the caller's zone, and the subject and body are
 * cut to fixed lengths at the end.
 */
package cc.sylatro.app.alerts

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The email itself. Plain text only.
 */
object AlertComposer {

    /** Upper bound on the body length. Bursts are read from the tail: only
     *  the newest calls are listed. */
    const val MAX_TEXT = 15_000
    const val MAX_ENDPOINTS = 10
    /**
     * In EVERY_ACTION mail only this many calls are listed, so with 60 calls the body shows the
     * newest 50 and adds "…and 10 earlier calls."
     */
    const val MAX_LISTED_CALLS = 50

    fun compose(
        freq: AlertFrequency,
        batch: AlertPlanner.Batch,
        zone: ZoneId,
        /** How the account owner is named in the message — "your phone" by
         *  default. */
        phone: String = "your phone"
    ): AlertMessage {
        // Sorting makes first() the oldest and last() the newest call, which the agent name, time
        // ranges and message key rely on. The batch must be non-empty, as first() and last() throw
        // otherwise.
        val events = batch.events.sortedBy { it.ts }
        // Agents are counted by agentId, so two ids sharing a display name count as two agents.
        val byAgent = events.groupBy { it.agentId }
        val agents = byAgent.size
        val calls = events.size
        val agent = events.last().agent // newest name wins

        fun plural(n: Int, noun: String) = "$n $noun" + if (n == 1) "" else "s"

        val subject = when (freq) {
            AlertFrequency.EVERY_ACTION ->
                if (agents == 1) "Sylatro: $agent used $phone" +
                    if (calls > 1) " (${plural(calls, "call")})" else ""
                else "Sylatro: ${plural(agents, "agent")} used $phone (${plural(calls, "call")})"
            else -> "Sylatro ${label(freq)} summary: ${plural(calls, "call")} by ${plural(agents, "agent")}"
        }

        val body = buildString {
            if (freq == AlertFrequency.EVERY_ACTION) {
                append(if (agents == 1) agent else plural(agents, "agent"))
                append(" called $phone's Sylatro API.\n\n")
                events.takeLast(MAX_LISTED_CALLS).forEach { append(line(it, zone)).append('\n') }
                if (calls > MAX_LISTED_CALLS) append("…and ${calls - MAX_LISTED_CALLS} earlier calls.\n")
                append(
                    "\nSylatro sends at most one of these emails every " +
                        "10 minutes; later calls are counted into the next one.\n"
                )
            } else {
                append("Agent activity on $phone, ${range(batch.from, batch.until, zone)}.\n")
                // Agents with the most calls come first, and each heading uses that agent's newest
                // name because groupBy keeps ts order.
                byAgent.entries.sortedByDescending { it.value.size }.forEach { (_, evs) ->
                    val failed = evs.count { it.http >= 400 }
                    append("\n${evs.last().agent} — ${plural(evs.size, "call")}")
                    if (failed > 0) append(", $failed failed")
                    append(", ${time(evs.first().ts, zone)}–${time(evs.last().ts, zone)}\n")
                    // Ties in route counts are broken alphabetically, so the order stays the same
                    // for equal counts.
                    val routes = evs.groupingBy { "${it.method} ${it.endpoint}" }.eachCount()
                        .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                    routes.take(MAX_ENDPOINTS)
                        .forEach { (route, n) -> append("  $n × $route\n") }
                    if (routes.size > MAX_ENDPOINTS) append("  …and ${routes.size - MAX_ENDPOINTS} other endpoints\n")
                }
            }
            append("\nSee every call in Sylatro › Activity. To stop an agent, remove it in Sylatro › Agents.")
        }.let {
            // An over-long body keeps MAX_TEXT - 1 characters plus the ellipsis, which is exactly
            // MAX_TEXT in total.
            if (it.length <= MAX_TEXT) it else it.take(MAX_TEXT - 1) + "…"
        }

        // The third value joins the frequency id with the ids of the oldest and newest events.
        return AlertMessage(subject.take(150), body, "${freq.id}-${events.first().id}-${events.last().id}")
    }

    /**
     * EVERY_ACTION and any other frequency get an empty label.
     */
    fun label(freq: AlertFrequency) = when (freq) {
        AlertFrequency.HOURLY -> "hourly"
        AlertFrequency.DAILY -> "daily"
        AlertFrequency.WEEKLY -> "weekly"
        else -> ""
    }

    /**
     * Locale.US keeps day and month names in English whatever the device locale.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    private val dayFmt = DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.US)

    private fun time(ts: Long, zone: ZoneId): String =
        timeFmt.format(Instant.ofEpochMilli(ts).atZone(zone))

    private fun range(from: Long, until: Long, zone: ZoneId): String {
        val f = dayFmt.format(Instant.ofEpochMilli(from).atZone(zone))
        val u = dayFmt.format(Instant.ofEpochMilli(until).atZone(zone))
        return "$f – $u"
    }

    private fun line(e: AlertEvent, zone: ZoneId): String {
        // Any status of 400 or above is shown as failed with its code, and a blank message adds no
        // detail.
        val status = if (e.http >= 400) " (failed, ${e.http})" else ""
        val detail = e.message.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
        return "${time(e.ts, zone)}  ${e.agent}: ${e.method} ${e.endpoint}$status$detail"
    }
}
