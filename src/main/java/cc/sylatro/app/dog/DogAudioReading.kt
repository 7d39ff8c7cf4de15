package cc.sylatro.app.dog

/** A dog sound reading from one source at a point in time. */
data class DogAudioReading(
    val source: String,
    val at: Long,
    val sound: String,
    val confidence: Double,
)
