/*
 * Looks up a percentile by rank in a sorted list of longs, returning null when the list is empty.
 */
package cc.sylatro.app.log

import kotlin.math.ceil
import kotlin.ranges.coerceIn

object Percentile {
    /** Nearest-rank percentile over a pre-sorted list. */
    fun of(sorted: List<Long>, p: Double): Long? {
        if (sorted.isEmpty()) return null
        // For p=90 over 5 items, ceil(4.5)=5 gives the last item; p=0 gives rank 0, which is
        // clamped up to 1.
        val rank = ceil(p / 100.0 * sorted.size).toInt().coerceIn(1, sorted.size)
        return sorted[rank - 1]
    }
}
