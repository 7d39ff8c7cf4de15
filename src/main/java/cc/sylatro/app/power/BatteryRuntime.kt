/*
 * Estimates the remaining discharge time from a rolling history of battery percentages that only
 * falls. Each observe call adds a reading, clears the history when the series breaks, and drops
 * samples older than two hours. The estimate uses a straight line from the oldest kept sample to
 * now. Both methods are synchronized, so callers may use them from different threads.
 */
package cc.sylatro.app.power

import kotlin.collections.ArrayDeque
import kotlin.math.roundToLong

/**
 * Rolling window of discharge samples for battery runtime estimates.
 *
 * The forecast and the observed rate both use the slope from the oldest
 * sample to the current reading.
 */
class BatteryRuntime {
    data class Estimate(
        val status: String,
        val seconds: Long? = null,
        val lowerSeconds: Long? = null,
        val upperSeconds: Long? = null,
        val observedSeconds: Long = 0,
        val percentPerHour: Double? = null,
    )

    private data class Sample(val time: Long, val percent: Int)
    private val samples = ArrayDeque<Sample>()

    @Synchronized fun reset() = samples.clear()

    @Synchronized
    fun observe(now: Long, percent: Int?, plugged: Boolean): Estimate {
        /**
         * Plugged-in or invalid readings clear the history, so a new estimate starts learning from
         * scratch.
         */
        if (plugged || percent == null || percent !in 0..100) {
            samples.clear()
            return Estimate(if (plugged) "plugged_in" else "unavailable")
        }

        val newest = samples.lastOrNull()
        // Time going backwards, long gaps and a rising percent break the discharge series.
        if (newest != null && (now < newest.time || now - newest.time > MAX_GAP_MS || percent > newest.percent))
            samples.clear()
        while (samples.isNotEmpty() && now - samples.first().time > WINDOW_MS) samples.removeFirst()
        /**
         * A repeated percent within a minute of the last sample is not stored. A changed percent
         * is always stored.
         */
        if (samples.lastOrNull()?.let { now - it.time < MIN_SAMPLE_MS && percent == it.percent } != true)
            samples.addLast(Sample(now, percent))

        /**
         * The deque is never empty here: either a sample was just added, or one existed so that
         * adding could be skipped.
         */
        val first = samples.first()
        val observed = now - first.time
        val drop = first.percent - percent
        /**
         * Needs at least 10 minutes and a drop of 2 points. Because drop is at least 2, the
         * divisor drop - 1 is never zero.
         */
        if (observed < MIN_WINDOW_MS || drop < 2) return Estimate("learning", observedSeconds = observed / 1000)

        /**
         * From 80% to 76% over 2400 s: 600 s per point, so seconds is 45600, the lower bound is
         * 76*2400/5 = 36480, the upper bound is 76*2400/3 = 60800, and the rate is 6.0 points per
         * hour.
         */
        return Estimate(
            status = "available",
            seconds = (percent * (observed / 1000.0 / drop)).roundToLong(),
            lowerSeconds = (percent * observed / 1000.0 / (drop + 1)).roundToLong(),
            upperSeconds = (percent * observed / 1000.0 / (drop - 1)).roundToLong(),
            observedSeconds = observed / 1000,
            percentPerHour = drop * 3_600_000.0 / observed,
        )
    }

    companion object {
        const val MAX_GAP_MS = 30 * 60_000L
        const val WINDOW_MS = 2 * 60 * 60_000L
        const val MIN_WINDOW_MS = 10 * 60_000L
        const val MIN_SAMPLE_MS = 60_000L
    }
}
