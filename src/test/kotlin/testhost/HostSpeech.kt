/*
 * The phone's on-device speech recogniser, which the Robolectric host lacks (its SpeechRecognizer takes the listener
 * and never answers): a plain stand-in, as no speech model can be had here. Like a recogniser it listens to the
 * microphone (the room, HostRoom) from startListening and answers through the RecognitionListener on the main thread:
 * ready for speech at once, the beginning of speech at the first sound, its end after half a second of quiet, then
 * results that hold no words (as the Vosk stand-in's utterances); no sound within 5 s ends in ERROR_SPEECH_TIMEOUT,
 * stopListening before any sound in ERROR_NO_MATCH. The host (robolectric.properties) uses it.
 */
package testhost

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import kotlin.concurrent.thread
import kotlin.math.sqrt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizerImpl

@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
class HostSpeech : ShadowSpeechRecognizerImpl() {
    private var listener: RecognitionListener? = null
    private var listening: Thread? = null
    @Volatile private var stopped = false

    @Implementation
    override fun handleChangeListener(listener: RecognitionListener) {
        this.listener = listener
        super.handleChangeListener(listener)
    }

    @Implementation
    override fun startListening(intent: Intent) {
        super.startListening(intent)
        listening?.interrupt()
        stopped = false
        val ear = HostRoom.Ear(16_000)
        val main = Handler(Looper.getMainLooper())
        main.post { listener?.onReadyForSpeech(Bundle()) }
        listening = thread(isDaemon = true, name = "host-speech") {
            val frame = ShortArray(1_600) // 100 ms
            var heard = false
            var quietMs = 0 // since the last sound, or the start
            try {
                while (!stopped && quietMs < (if (heard) 500 else 5_000)) {
                    ear.hear(frame)
                    val loud = sqrt(frame.sumOf { it * it.toDouble() } / frame.size) > 300
                    if (loud && !heard) main.post { listener?.onBeginningOfSpeech() }
                    heard = heard || loud
                    quietMs = if (loud) 0 else quietMs + 100
                }
            } catch (_: InterruptedException) {
                return@thread
            }
            main.post {
                val l = listener ?: return@post
                if (!heard) l.onError(if (stopped) SpeechRecognizer.ERROR_NO_MATCH else SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                else {
                    l.onEndOfSpeech()
                    l.onResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("")) })
                }
            }
        }
    }

    @Implementation
    protected fun stopListening() {
        stopped = true
    }

    @Implementation
    override fun destroy() {
        listening?.interrupt()
        listener = null
        super.destroy()
    }
}
