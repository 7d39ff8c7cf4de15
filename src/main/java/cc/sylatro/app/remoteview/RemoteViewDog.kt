package cc.sylatro.app.remoteview

import cc.sylatro.app.dog.DogDay
import cc.sylatro.app.dog.DogStatus
import cc.sylatro.app.dog.Reading
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Wire documents for the remote dog view: control admission, reading and
 * summary documents, and heartbeat pacing.
 */
object RemoteViewDog {
    /**
     * Heartbeat interval for due(); PHOTO_EVERY_MS reuses the same value.
     */
    const val EVERY_MS = 30_000L
    const val PHOTO_BYTES = 102_400
    const val PHOTO_EDGE = 640

    /** True when the control is non-empty, non-negative and newer than the last
     *  one applied (another generation, or a higher revision of the same one). */
    fun newControl(
        generation: String,
        revision: Long,
        previousGeneration: String?,
        previousRevision: Long,
    ): Boolean = generation.isNotEmpty() && revision >= 0 &&
        (generation != previousGeneration || revision > previousRevision)

    /**
     * dog_pct scales dogP to a whole percent, e.g. 0.874 gives 87, and clamps values outside 0..1
     * to 0 or 100. Null fields are written as JSON null, so every key is always present.
     */
    fun reading(r: Reading): JSONObject = JSONObject()
        .put("at", r.at)
        .put("dog", r.dog)
        .put("dog_pct", (r.dogP * 100).roundToInt().coerceIn(0, 100))
        .put("activity", r.activity ?: JSONObject.NULL)
        .put("mood", r.mood ?: JSONObject.NULL)
        .put("model", r.model)
        .put("reused", r.reused)
        .put("unchanged_since", r.unchangedSince ?: JSONObject.NULL)

    /** The status document: current state, latest and recent readings, and,
     *  when a day is given, today's totals. */
    fun summary(
        s: DogStatus,
        day: DogDay?,
        recent: List<Reading>,
        photoOn: Boolean,
    ): JSONObject =
        JSONObject().put("running", s.running).put("searching", s.searching)
            .put("model", s.model)
            .put("started_at", if (s.startedAt > 0) s.startedAt else JSONObject.NULL)
            .put("error", s.errorCode ?: JSONObject.NULL)
            .put("photo_on", photoOn)
            .put("asked", s.asked).put("free", s.unchanged)
            .put(
                "latest",
                recent.lastOrNull()?.let { reading(it) } ?: JSONObject.NULL,
            )
            .put("recent", JSONArray(recent.takeLast(RECENT).map(RemoteViewDog::reading)))
            .also { o ->
                day?.let {
                    val views = JSONObject()
                    // Each view count is written through toInt().
                    for ((k, v) in it.views) views.put(k, v.toInt())
                    o.put(
                        "today",
                        JSONObject()
                            .put("sleep_ms", it.sleepMs)
                            .put("naps", it.naps)
                            .put("asleep_since", it.asleepSince ?: JSONObject.NULL)
                            .put("asleep_for_ms", it.asleepForMs)
                            .put("eating_ms", it.eatingMs)
                            .put("drinking_ms", it.drinkingMs)
                            .put("meals", it.meals)
                            .put("last_meal", it.lastMeal ?: JSONObject.NULL)
                            .put("drinks", it.drinks)
                            .put("last_drink", it.lastDrink ?: JSONObject.NULL)
                            .put("photos", it.photos)
                            .put("free", it.free)
                            .put("watched_ms", it.watchedMs)
                            .put("views", views)
                            // medians are null and counts 0 when no gaps were tracked
                            .put("median_drink_ms", it.medianDrinkGap?.medianMs ?: JSONObject.NULL)
                            .put("median_drink_gaps", it.medianDrinkGap?.count ?: 0)
                            .put("median_meal_ms", it.medianMealGap?.medianMs ?: JSONObject.NULL)
                            .put("median_meal_gaps", it.medianMealGap?.count ?: 0),
                    )
                }
            }

    /**
     * True while the newest frame, taken at or after since, has no reading in recent with the same
     * timestamp. This holds only when running, with no error, photos on and a frame present.
     */
    fun awaitingReading(
        s: DogStatus,
        recent: List<Reading>,
        since: Long,
        photoOn: Boolean,
    ): Boolean = s.running && s.error == null && photoOn && s.frame != null &&
        s.frameAt >= since && recent.none { it.at == s.frameAt }

    /**
     * summary() sends only the last 15 readings in recent. latest is still taken from the full
     * list, and it is the same element whenever the list is non-empty.
     */
    const val RECENT = 15
    /**
     * Photos follow the heartbeat pacing, every 30_000 ms.
     */
    const val PHOTO_EVERY_MS = EVERY_MS

    /** Due on the first status, on a change of running, or once EVERY_MS has passed. */
    fun due(running: Boolean, lastRunning: Boolean?, lastAt: Long, now: Long): Boolean =
        lastRunning == null || lastRunning != running || now - lastAt >= EVERY_MS
}
