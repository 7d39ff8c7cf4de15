/*
 * Turns text into an audio file with Android's TextToSpeech, one request at a time under a mutex.
 * The engine is created lazily on the main thread, and its init callback completes a deferred that
 * each request waits on for up to five seconds. Each request registers a deferred under a random
 * utterance id, and the shared listener completes it with true on done or false on stop or error.
 * A result counts as success only if it arrives within thirty seconds and leaves a non-empty file.
 */
package cc.sylatro.app.capability

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Synthesizes text utterances to audio files using TextToSpeech. */
class TtsFiles(private val ctx: Context) {
    private var tts: TextToSpeech? = null
    private var ready = CompletableDeferred<Boolean>()
    /**
     * Maps utterance ids to their waiting deferreds; callbacks for ids not in the map are ignored.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val mutex = Mutex()
    /**
     * Caches the chosen voice per language tag, null included, so a tag that matched no voice is
     * not searched again.
     */
    private val voices = HashMap<String, Voice?>()

    private val listener = object : UtteranceProgressListener() {
        override fun onStart(u: String?) {}
        override fun onDone(u: String?) { u?.let { pending[it]?.complete(true) } }
        override fun onStop(u: String?, interrupted: Boolean) { u?.let { pending[it]?.complete(false) } }
        @Deprecated("old API") override fun onError(u: String?) { u?.let { pending[it]?.complete(false) } }
        override fun onError(u: String?, code: Int) { u?.let { pending[it]?.complete(false) } }
    }

    private fun ensure() {
        val ready = ready // captured: the init callback completes this instance
        if (tts == null) {
            tts = TextToSpeech(ctx) { status -> ready.complete(status == TextToSpeech.SUCCESS) }
                .apply { setOnUtteranceProgressListener(listener) }
        }
    }

    suspend fun synth(text: String, out: File, language: String?, rate: Float, pitch: Float): Boolean =
        mutex.withLock {
            withContext(Dispatchers.Main) { ensure() }
            // A false init status and a timeout (null) both fail here.
            if (withTimeoutOrNull(5_000) { ready.await() } != true) {
                withContext(Dispatchers.Main) {
                    tts?.shutdown()
                    tts = null
                    // A completed deferred cannot be reset, so a fresh one lets the next call
                    // retry initialization.
                    ready = CompletableDeferred()
                    voices.clear()
                }
                return false
            }
            val engine = tts!!
            val id = UUID.randomUUID().toString()
            val d = CompletableDeferred<Boolean>()
            // Registered before synthesis starts so that a quick onDone still finds its deferred.
            pending[id] = d
            try {
                val started = withContext(Dispatchers.IO) {
                    val locale = language?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
                    engine.setLanguage(locale)
                    engine.setSpeechRate(rate)
                    engine.setPitch(pitch)
                    val tag = locale.toLanguageTag()
                    val voice = if (tag in voices) voices[tag] else {
                        // Offline voice for the engine's current locale with the lowest latency; cached per tag.
                        engine.voices
                            ?.filter { !it.isNetworkConnectionRequired && it.locale == engine.voice?.locale }
                            ?.minByOrNull { it.latency }
                            .also { voices[tag] = it }
                    }
                    voice?.let { engine.setVoice(it) }
                    // This only reports whether the request was queued; completion arrives later
                    // through the listener.
                    engine.synthesizeToFile(text, null, out, id) == TextToSpeech.SUCCESS
                }
                if (!started) return false
                val ok = withTimeoutOrNull(30_000) { d.await() } == true && out.length() > 0
                if (!ok) runCatching { engine.stop() } // abandon the unfinished utterance
                return ok
            } catch (e: CancellationException) {
                // Stops the engine and rethrows so that cancellation still reaches the caller.
                runCatching { engine.stop() }
                throw e
            } finally { pending.remove(id) }
        }
}
