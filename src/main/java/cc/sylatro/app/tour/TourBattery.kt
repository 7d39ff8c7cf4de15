package cc.sylatro.app.tour

/**
 * For example, 80 to 65 gives 15, and a rise clamps to 0.
 */
object TourBattery {
    /** Battery percent spent during the tour, or null when it's not a fair read. */
    fun used(startPct: Int?, nowPct: Int?, charged: Boolean): Int? =
        if (charged || startPct == null || nowPct == null) null
        else (startPct - nowPct).coerceAtLeast(0)
}
