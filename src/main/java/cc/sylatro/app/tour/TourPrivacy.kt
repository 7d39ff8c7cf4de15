package cc.sylatro.app.tour

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Removes a tour's sensor data (location, compass, photos) from a stored record
 * once the tour has ended.
 */
object TourPrivacy {

    /** Event types that belong to a tour. */
    val EVENT_TYPES = setOf("tour.tick", "tour.question", "tour.photo")

    /** Data keys that hold tour sensor data and are removed by [scrub]. */
    val SENSITIVE = setOf("location", "compass", "latest_photo", "new_photos", "fetch")

    /**
     * Returns a **scrubbed** copy of [data] if it carries any tour sensor data,
     * or `null` if there is nothing to remove.
     */
    @Throws(JSONException::class)
    fun scrub(data: JSONObject): JSONObject? =
        if (SENSITIVE.none { data.has(it) }) null else JSONObject(data.toString()).also { d ->
            // Keep only the number of new photos, not the photos themselves.
            (d.opt("new_photos") as? JSONArray)?.let { d.put("new_photos_count", it.length()) }
            // This runs after new_photos_count is read, since the array is removed here. A
            // new_photos that isn't an array gets no count. The input is never altered, because d
            // is a copy parsed from its text.
            SENSITIVE.forEach { d.remove(it) }
            // The note goes only into scrubbed copies; a record with no sensitive key returns null
            // and gets none.
            d.put("removed", "The tour ended; its location, compass and photos are not kept (TOUR-02).")
        }
}
