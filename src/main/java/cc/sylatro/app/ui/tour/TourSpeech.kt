/*
 * Wraps the platform SpeechRecognizer, creating it lazily on the first start and acting as its own
 * listener. Partial transcripts go to onPartial and are remembered, so a final result or an error
 * can still report the last partial text through onDone. On Android 12 and later it tries an
 * on-device recognizer first. After a language error it switches to the system recognizer for good
 * by discarding the current instance, so the next start rebuilds it. Call destroy when done to
 * release the recognizer.
 */
package cc.sylatro.app.ui.tour

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/** Voice recognition for the tour. Prefers on-device recognition and falls back to the
 *  system recognizer.  */
class TourSpeech(
  private val ctx: Context,
  private val onPartial: (String) -> Unit,
  private val onDone: (String?) -> Unit,
) : RecognitionListener {

  private var speechRecognizer: SpeechRecognizer? = null
  private var onDevice = false
  private var lastPartial = ""
  var listening = false
    private set

  /**
   * Speech input is available either on-device or via the system service.
   */
  fun available(): Boolean =
      (!skipOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx) }.getOrDefault(false)) ||
      SpeechRecognizer.isRecognitionAvailable(ctx)

  /** Flipped once on-device recognition fails at runtime. */
  private var skipOnDevice = false

  private fun recognizer(): SpeechRecognizer? {
    // Reuses the cached recognizer; it is rebuilt only after destroy clears it.
    speechRecognizer?.let { return it }
    var sr: SpeechRecognizer? = null
    if (!skipOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx) }.getOrDefault(false)) {
      sr = runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx) }.getOrNull()
      onDevice = sr != null
    }
    // The system recognizer is used when the on-device path is skipped, unavailable or fails to
    // create; onDevice records which kind was built, for onError.
    if (sr == null && SpeechRecognizer.isRecognitionAvailable(ctx)) {
      sr = runCatching { SpeechRecognizer.createSpeechRecognizer(ctx) }.getOrNull()
      onDevice = false
    }
    sr?.setRecognitionListener(this)
    speechRecognizer = sr
    return sr
  }

  /** Start listening. Returns false if speech recognition is unavailable on this device. */
  fun start(): Boolean {
    val sr = recognizer() ?: return false
    lastPartial = ""
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    // listening becomes true only if startListening returns without throwing.
    return runCatching { sr.startListening(intent); listening = true }.isSuccess
  }

  fun stop() { if (listening) runCatching { speechRecognizer?.stopListening() } }

  fun destroy() {
    listening = false
    runCatching { speechRecognizer?.destroy() }
    speechRecognizer = null
  }

  override fun onResults(results: Bundle?) {
    listening = false
    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull()?.trim().orEmpty()
    // Empty final text falls back to the last partial, and if that is empty too, to null; e.g. an
    // empty result after the partial "hello" reports "hello".
    onDone(text.ifEmpty { lastPartial }.ifEmpty { null })
  }

  override fun onError(error: Int) {
    // On-device language not supported or unavailable: switch to the system recognizer
    // for the rest of this object's life instead of failing every press.
    if (onDevice && (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
            error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)) {
      skipOnDevice = true
      // Clearing the instance makes the next start build a system recognizer, since skipOnDevice
      // now blocks the on-device path.
      destroy()
    }
    listening = false
    onDone(lastPartial.ifEmpty { null })
  }

  override fun onPartialResults(partialResults: Bundle?) {
    val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull()?.trim().orEmpty()
    // Empty partials are ignored so they never overwrite a useful earlier one.
    if (text.isNotEmpty()) { lastPartial = text; onPartial(text) }
  }

  override fun onReadyForSpeech(params: Bundle?) {}
  override fun onBeginningOfSpeech() {}
  override fun onRmsChanged(rmsdB: Float) {}
  override fun onBufferReceived(buffer: ByteArray?) {}
  override fun onEndOfSpeech() {}
  override fun onEvent(eventType: Int, params: Bundle?) {}
}
