/*
 * Holds one inference result for a camera frame and round-trips it through a JSONObject, with
 * json() writing each field under a snake_case key and from() reading those keys back. Absent
 * optional keys fall back to the constructor defaults.
 */
package cc.sylatro.app.dog

import org.json.JSONObject

/** One inference's answer about one camera frame. */
data class Reading(
    val at: Long,
    val dog: Boolean,
    val dogP: Double,
    val activity: String?,        // null = unsure
    val activityConf: Double,
    val mood: String?,
    val moodConf: Double,
    val model: String = "jev",
    val reused: Boolean = false,
    val camera: String = "rear",
    val unchangedSince: Long? = null,
) {
    /**
     * Null activity, mood and unchangedSince are written as JSONObject.NULL, so the key stays
     * present; from() turns them back into null.
     */
    fun json(): JSONObject = JSONObject()
        .put("at", at).put("dog", dog).put("dog_p", dogP)
        .put("activity", activity ?: JSONObject.NULL).put("activity_conf", activityConf)
        .put("mood", mood ?: JSONObject.NULL).put("mood_conf", moodConf)
        .put("model", model).put("reused", reused).put("camera", camera)
        .put("unchanged_since", unchangedSince ?: JSONObject.NULL)

    companion object {
        // Only at and dog are required, since getLong and getBoolean throw when they are missing.
        // optString gives the text null for a JSON null, hence the isNull checks. An unknown
        // camera becomes rear.
        fun from(o: JSONObject) = Reading(
            at = o.getLong("at"),
            dog = o.getBoolean("dog"),
            dogP = o.optDouble("dog_p", 0.0),
            // Stored activity names are passed through DogJev before use.
            activity = DogJev.activity(o.optString("activity").takeIf { it.isNotEmpty() && !o.isNull("activity") }),
            activityConf = o.optDouble("activity_conf", 0.0),
            mood = o.optString("mood").takeIf { it.isNotEmpty() && !o.isNull("mood") },
            moodConf = o.optDouble("mood_conf", 0.0),
            model = o.optString("model", "jev"),
            reused = o.optBoolean("reused", false),
            camera = o.optString("camera", "rear").takeIf { DogCamera.isCamera(it) } ?: "rear",
            // Only kept when positive and not later than the reading itself.
            unchangedSince = o.optLong("unchanged_since", 0L).takeIf { it > 0L && it <= o.getLong("at") },
        )
    }
}
