/*
 * Holds one tour's state as an immutable data class and builds the JSON object that reports it.
 * The JSON carries only some of the fields, with timestamps as ISO strings.
 */
package cc.sylatro.app.tour

import cc.sylatro.app.capability.isoAt
import org.json.JSONArray
import org.json.JSONObject

// The live tour.
data class Tour(
    val id: String,
    val agentId: String,
    val agent: String,
    val kinds: List<String>,
    val intervalS: Int,
    val startedAt: Long,
    val paused: Boolean = false,
    val lastTickAt: Long = 0L,
    val ticks: Int = 0,
    val distanceM: Double = 0.0,
    val lastLat: Double? = null,
    val lastLon: Double? = null,
    val photos: Int = 0,
    val heading: Double? = null,
    val caption: String? = null,
    val said: List<Said> = emptyList(),
    val batteryStartPct: Int? = null,
    val charged: Boolean = false,
    val shots: List<Shot> = emptyList(),
) {
    fun json(): JSONObject = JSONObject().apply {
        put("tour_id", id)
        put("kinds", JSONArray(kinds))
        put("interval_s", intervalS)
        put("started_at", isoAt(startedAt))
        put("paused", paused)
        put("ticks", ticks)
        // A lastTickAt of zero, the default, is written as JSON null rather than being formatted
        // as a timestamp.
        put("last_tick_at", if (lastTickAt > 0) isoAt(lastTickAt) else JSONObject.NULL)
        // Distance is rounded to whole metres, so 12.6 becomes 13; Math.round on a Double yields a
        // Long.
        put("distance_m", Math.round(distanceM))
        put("photos_sent", photos)
        put("brief", TourKinds.brief(kinds))
    }
}
