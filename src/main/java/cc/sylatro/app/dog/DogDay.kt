/*
 * Holds one day's dog activity counts and timings; detectionEvents sums every view count except
 * the no_dog key.
 */
package cc.sylatro.app.dog

/**
 * Only the first seven fields are required; the rest default to empty, zero or null.
 */
data class DogDay(
    val sleepMs: Long,
    val naps: Int,
    val asleepSince: Long?,
    val meals: Int,
    val lastMeal: Long?,
    val drinks: Int,
    val lastDrink: Long?,
    val views: Map<String, Int> = emptyMap(),
    val photos: Int = 0,
    val watchedMs: Long = 0,
    val medianDrinkGap: Gaps? = null,
    val medianMealGap: Gaps? = null,
    val asleepForMs: Long = 0,
    val free: Int = 0,
    val eatingMs: Long = 0,
    val drinkingMs: Long = 0,
) {
    /** The day's readings that saw a dog. */
    val detectionEvents: Int get() = views.filterKeys { it != "no_dog" }.values.sum()
}
