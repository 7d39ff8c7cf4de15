/*
 * Models a rectangular pan/tilt coordinate range, checking whether points fall inside it, naming
 * target points at its center and edge midpoints, and testing two points for closeness.
 */
package cc.sylatro.app.lancamera

data class PtzSpace(
    val xMin: Double,
    val xMax: Double,
    val yMin: Double,
    val yMax: Double,
) {
    /**
     * Rejects NaN and infinite coordinates; bounds are inclusive.
     */
    fun contains(p: PtzPoint): Boolean =
        p.x.isFinite() && p.y.isFinite() && xMin <= p.x && p.x <= xMax && yMin <= p.y && p.y <= yMax

    /**
     * Edge views keep the other axis at its midpoint: x 0..2, y -1..1 gives top (1, 1); unknown
     * names throw.
     */
    fun target(view: String): PtzPoint {
        val midX = (xMin + xMax) / 2.0
        val midY = (yMin + yMax) / 2.0
        return when (view) {
            "center" -> PtzPoint(midX, midY)
            "top" -> PtzPoint(midX, yMax)
            "bottom" -> PtzPoint(midX, yMin)
            "left" -> PtzPoint(xMin, midY)
            "right" -> PtzPoint(xMax, midY)
            else -> throw IllegalArgumentException("Unknown search view")
        }
    }

    // Points count as near when they differ by at most 0.5% of the space's extent on each axis.
    fun near(a: PtzPoint, b: PtzPoint): Boolean =
        kotlin.math.abs(a.x - b.x) <= (xMax - xMin) * 0.005 &&
            kotlin.math.abs(a.y - b.y) <= (yMax - yMin) * 0.005

    companion object {
        const val URI = "http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace"
        /**
         * These are exactly the names target accepts.
         */
        val VIEWS = listOf("center", "top", "left", "right", "bottom")
    }
}
