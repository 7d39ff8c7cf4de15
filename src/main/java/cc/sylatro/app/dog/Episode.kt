/*
 * Holds one dog episode's kind, time span and frame count, and round-trips it through snake_case
 * JSON.
 */
package cc.sylatro.app.dog

import org.json.JSONObject

/** One dog episode. */
data class Episode(
    val kind: String,
    val start: Long,
    val lastSeen: Long,
    val frames: Int,
) {
    /**
     * Counts the last frame too: start 1000, lastSeen 3000 and frameMs 500 give 2500.
     */
    fun durationMs(frameMs: Long): Long = lastSeen - start + frameMs
    fun json(): JSONObject = JSONObject()
        .put("kind", kind).put("start", start).put("last_seen", lastSeen).put("frames", frames)

    companion object {
        fun from(o: JSONObject) = Episode(
            DogJev.activity(o.getString("kind"))!!,
            o.getLong("start"), o.getLong("last_seen"), o.optInt("frames", 1)
        )
    }
}
