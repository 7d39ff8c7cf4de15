package cc.sylatro.app.alerts

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Pure decision logic for action alerts. Given the outbox, the last-sent marker, the chosen
 * frequency, and "now", it decides whether (and what) to deliver.
 */
object AlertPlanner {
    /** "every" coalesces a burst of actions into one prompt within this window. */
    const val COALESCE_MS = 10 * 60 * 1000L

    /** Daily digest fires at 8am; weekly digest on Monday at 8am (local time). */
    const val DIGEST_HOUR = 8

    /** Epoch ms of the start of the current window for [freq] at [now] (local [zone]). */
    fun boundary(freq: AlertFrequency, now: Long, zone: ZoneId): Long {
        val z = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
        val b =
            when (freq) {
                AlertFrequency.HOURLY -> z.truncatedTo(ChronoUnit.HOURS)
                AlertFrequency.DAILY -> z.truncatedTo(ChronoUnit.DAYS).withHour(DIGEST_HOUR).let {
                    // Before 08:00 today's 08:00 lies ahead, so the window opened at yesterday's
                    // 08:00; at 07:30 the result is the previous day 08:00.
                    if (it.isAfter(z)) it.minusDays(1) else it
                }
                // Monday 08:00 of this week; early on a Monday that is still ahead, so it steps
                // back one week.
                AlertFrequency.WEEKLY -> z.truncatedTo(ChronoUnit.DAYS)
                    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    .withHour(DIGEST_HOUR)
                    .let { if (it.isAfter(z)) it.minusWeeks(1) else it }
                else -> throw IllegalArgumentException("$freq has no windows")
            }
        return b.toInstant().toEpochMilli()
    }

    /** Epoch ms of the next boundary after [boundary(freq, now, zone)] — the next tick to check. */
    fun nextBoundary(freq: AlertFrequency, now: Long, zone: ZoneId): Long {
        // Starts from the window start rather than now, so the result is exactly one period after
        // that start.
        val curr = ZonedDateTime.ofInstant(Instant.ofEpochMilli(boundary(freq, now, zone)), zone)
        val next = when (freq) {
            AlertFrequency.HOURLY -> curr.plusHours(1)
            // Adding a calendar day keeps the local hour, so across a DST shift the window spans
            // 23 or 25 hours.
            AlertFrequency.DAILY -> curr.plusDays(1)
            else -> curr.plusWeeks(1)
        }
        return next.toInstant().toEpochMilli()
    }

    /**
     * Is a batch ready to send? Returns the events + the window they cover, or null.
     * - "every": when at least COALESCE_MS has passed since the last send.
     * - digests: events that occurred before the current window boundary.
     * - none: never.
     */
    fun due(freq: AlertFrequency, pending: List<AlertEvent>, lastSentAt: Long, now: Long, zone: ZoneId): Batch? {
        if (pending.isEmpty()) return null
        return when (freq) {
            AlertFrequency.NONE -> null
            AlertFrequency.EVERY_ACTION -> {
                // Sends everything pending, spanning the earliest event until now.
                if (now - lastSentAt >= COALESCE_MS) Batch(pending, pending.minOf { it.ts }, now) else null
            }
            else -> {
                val start = boundary(freq, now, zone)
                // Events at or after the boundary belong to the open window and wait for the next
                // one.
                val batch = pending.filter { it.ts < start }
                if (batch.isEmpty()) null
                else Batch(batch, batch.minOf { it.ts }, start)
            }
        }
    }

    /** Next time the monitor should wake to (re)evaluate, or null to rest (nothing pending / none). */
    fun nextCheck(freq: AlertFrequency, pending: List<AlertEvent>, lastSentAt: Long, now: Long, zone: ZoneId): Long? {
        if (pending.isEmpty()) return null
        return when (freq) {
            AlertFrequency.NONE -> null
            // Wake once the coalesce window since the last send has passed.
            AlertFrequency.EVERY_ACTION -> maxOf(now, lastSentAt + COALESCE_MS)
            else -> {
                // Already-past-boundary events are awaiting send — check now; else wait for the boundary.
                val start = boundary(freq, now, zone)
                if (pending.any { it.ts < start }) now else nextBoundary(freq, now, zone)
            }
        }
    }

    data class Batch(val events: List<AlertEvent>, val from: Long, val until: Long)
}
