/*
 * Plays one short acknowledgement tone from a task posted to the main looper, and skips it unless
 * the ringer is in normal mode and interruptions are unfiltered.
 */
package cc.sylatro.app.ui.common

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * A single short tone for an agent connection.
 *
 * Normal ringer mode enables it; silent/vibrate and Do Not Disturb disable it.
 */
object AgentConnectionSound {
    fun play(context: Context) {
        Handler(Looper.getMainLooper()).post {
            val audio = context.getSystemService(AudioManager::class.java) ?: return@post
            val notifications = context.getSystemService(NotificationManager::class.java)
            if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return@post
            // A missing NotificationManager counts as filtered, so no tone plays.
            if (notifications == null ||
                notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
            ) return@post

            runCatching {
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 18)
                try {
                    tone.startTone(ToneGenerator.TONE_PROP_ACK, 110)
                    // The release waits 350 ms so the 110 ms tone can finish. If startTone throws,
                    // the generator is released at once, and runCatching absorbs a constructor
                    // that fails.
                    Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 350)
                } catch (_: RuntimeException) {
                    tone.release()
                }
            }
        }
    }
}
