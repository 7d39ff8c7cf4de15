/*
 * Turns raw model labels for activity, mood and model id into Android string resources when shown,
 * and formats durations. Null or unknown labels fall back to an "unsure" text, and line() joins
 * these into the status line for a Reading.
 */
package cc.sylatro.app.dog

import android.content.Context
import cc.sylatro.app.R

/** Turns model output into human words at the moment of display. */
object DogWords {

    /**
     * Any other value, including empty, shows as "Clef".
     */
    fun model(m: String): String = when (m) {
        "jev" -> "Jev"
        else -> "Clef"
    }

    fun activity(ctx: Context, a: String?): String = ctx.getString(
        when (a) {
            "resting" -> R.string.dog_act_resting
            "sleeping" -> R.string.dog_act_sleeping
            "eating" -> R.string.dog_act_eating
            "drinking" -> R.string.dog_act_drinking
            "moving" -> R.string.dog_act_moving
            "playing" -> R.string.dog_act_playing
            "other" -> R.string.dog_act_other
            else -> R.string.dog_act_unsure
        }
    )

    fun mood(ctx: Context, m: String?): String = ctx.getString(
        when (m) {
            "relaxed" -> R.string.dog_mood_relaxed
            "alert" -> R.string.dog_mood_alert
            "anxious" -> R.string.dog_mood_anxious
            "happy" -> R.string.dog_mood_happy
            "low" -> R.string.dog_mood_low
            else -> R.string.dog_mood_unsure
        }
    )

    fun duration(ms: Long): String {
        // Integer division truncates, so 999 ms shows as "0 s".
        val s = ms / 1000
        return when {
            s < 60 -> "$s s"
            // For example, 125000 ms gives "2 min 5 s" and 120 s gives "2 min". Hours drop
            // leftover seconds, so 3725 s gives "1 h 2 min".
            s < 3600 -> "${s / 60} min" + (if (s % 60 > 0) " ${s % 60} s" else "")
            else -> "${s / 3600} h ${(s % 3600) / 60} min"
        }
    }

    /** The status line: activity · mood. Null → "waiting". */
    fun line(ctx: Context, r: Reading?): String = when {
        r == null -> ctx.getString(R.string.dog_waiting)
        // Without a dog, activity is ignored. A null mood leaves the activity alone.
        !r.dog -> ctx.getString(R.string.dog_none)
        else -> listOfNotNull(activity(ctx, r.activity), r.mood?.let { mood(ctx, it) })
            .joinToString(" · ")
    }
}
