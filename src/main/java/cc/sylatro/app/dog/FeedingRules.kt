/*
 * Accepts an eating or drinking sound from this camera with confidence 0.75–1, at most 20 s old,
 * and 60 s after last unless last is 0.
 */
package cc.sylatro.app.dog

object FeedingRules {
    const val COOLDOWN_MS = 60_000L
    fun trigger(sound: DogAudioReading, camera: String, now: Long, last: Long): Boolean =
        sound.source == camera && sound.sound in listOf("eating", "drinking") && sound.confidence.isFinite() &&
            sound.confidence in 0.75..1.0 && now >= sound.at && now - sound.at <= 20_000L &&
            (last == 0L || now - last >= COOLDOWN_MS)
}
