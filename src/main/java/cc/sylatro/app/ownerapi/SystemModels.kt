/*
 * Reports whether on-device speech recognition and text-to-speech can serve a given language tag,
 * and asks Android to fetch a speech language pack. Each public method builds its JSONObject
 * answer step by step. The speech methods create a short-lived on-device recognizer on the main
 * thread, turn its executor callbacks into suspending calls with timeouts, and destroy it in a
 * finally block. tts waits for the engine's init callback, reads voices on IO, then shuts the
 * engine down on Main. The intent helper supplies the same language and offline preference to
 * every recognizer call.
 */
package cc.sylatro.app.ownerapi

import android.content.Intent
import android.os.Build
import android.speech.ModelDownloadListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ErrorCatalog
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

// Speech recognition and TTS language readiness, plus explicit speech language download requests.
// Language packs are downloaded and managed by Android itself.
internal object SystemModels {
    /**
     * Answers in three stages, each adding to base: no on-device engine gives ready false, API
     * 31–32 gives ready null because support cannot be queried, and API 33+ asks the recognizer.
     * For example, an API 32 device with on-device recognition returns engine_available true,
     * download_supported false, ready null.
     */
    suspend fun speech(app: BridgeApp, language: String): JSONObject =
        withContext(Dispatchers.Main) {
        val base = JSONObject()
            .put("language", language)
            .put("manager", "android")
            .put("download_supported", Build.VERSION.SDK_INT >= 33)
        // The short-circuit means isOnDeviceRecognitionAvailable is only reached on API 31 and
        // above.
        if (Build.VERSION.SDK_INT < 31 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(app)) {
            return@withContext base.put("engine_available", false)
                .put("ready", false).put("reason", "on_device_speech_unavailable")
        }
        base.put("engine_available", true)
        if (Build.VERSION.SDK_INT < 33) {
            return@withContext base.put("ready", JSONObject.NULL)
                .put("reason", "language_readiness_unavailable")
        }
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
        try {
            // If neither callback arrives within 5 seconds, the coroutine is cancelled and support
            // becomes null, which is handled below as a timeout.
            val support = withTimeoutOrNull(5_000) {
                suspendCancellableCoroutine<JSONObject> { cont ->
                    recognizer.checkRecognitionSupport(
                        intent(language),
                        app.mainExecutor,
                        object : RecognitionSupportCallback {
                            override fun onSupportResult(info: RecognitionSupport) {
                                // The isActive check drops callbacks that come after the timeout
                                // or after an earlier callback, because resuming a continuation
                                // twice throws.
                                if (cont.isActive) {
                                    val value = JSONObject()
                                        .put("installed_languages", JSONArray(info.installedOnDeviceLanguages))
                                        .put("pending_languages", JSONArray(info.pendingOnDeviceLanguages))
                                        .put("supported_languages", JSONArray(info.supportedOnDeviceLanguages))
                                    // Readiness needs an exact tag match, ignoring case only, so
                                    // "en-us" matches an installed "en-US" but "en" does not.
                                    cont.resume(
                                        value.put(
                                            "ready",
                                            info.installedOnDeviceLanguages.any { it.equals(language, true) },
                                        ),
                                        null,
                                    )
                                }
                            }

                            // Errors resume normally rather than throwing, so the Android error
                            // code ends up as a field of the answer instead of failing the call.
                            override fun onError(error: Int) {
                                if (cont.isActive) cont.resume(
                                    JSONObject()
                                        .put("ready", JSONObject.NULL)
                                        .put("reason", "support_query_failed")
                                        .put("android_error", error),
                                    null,
                                )
                            }
                        },
                    )
                }
            }
            // Every key from the support result is copied onto base, so ready from the query
            // replaces nothing set earlier and the language lists appear only after
            // onSupportResult.
            if (support == null) {
                base.put("ready", JSONObject.NULL).put("reason", "support_query_timeout")
            } else for (key in support.keys()) base.put(key, support.get(key))
            base
        } finally {
            // Runs on Main inside withContext, and also on timeout or cancellation.
            recognizer.destroy()
        }
    }

    /**
     * Returns installed true, or the pending() answer, or throws; progress receives percentages on
     * the main executor during API 34+ downloads.
     */
    suspend fun requestSpeechDownload(
        app: BridgeApp,
        language: String,
        progress: (Int) -> Unit,
    ): JSONObject = withContext(Dispatchers.Main) {
        // Reported when Android accepted the request but the language is not installed yet.
        fun pending() = JSONObject()
            .put("requested", true)
            .put("completion_pending", true)
            .put("language", language)
            .put("readiness_url", "/v1/resources?language=$language")
            .put(
                "note",
                "Android manages this transfer. Recheck installed_languages; requested is not installed, and cancellation may only stop waiting.",
            )

        // Checked before a recognizer is created, so unsupported devices never allocate one.
        if (
            Build.VERSION.SDK_INT < 33 ||
            !SpeechRecognizer.isOnDeviceRecognitionAvailable(app)
        ) {
            throw ErrorCatalog.error(
                "not_supported",
                "This Android recognizer cannot request a language download. Use android.setup with target speech.",
            )
        }
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
        try {
            // On API 34+ the listener decides the outcome; a wait longer than 120 seconds falls
            // back to pending() rather than failing.
            if (Build.VERSION.SDK_INT >= 34) withTimeoutOrNull(120_000) {
                suspendCancellableCoroutine<JSONObject> { cont ->
                    recognizer.triggerModelDownload(
                        intent(language),
                        app.mainExecutor,
                        object : ModelDownloadListener {
                            // Progress is forwarded without the isActive guard used by the other
                            // callbacks.
                            override fun onProgress(completedPercent: Int) = progress(completedPercent)
                            override fun onSuccess() {
                                if (cont.isActive) {
                                    cont.resume(
                                        JSONObject().put("installed", true).put("language", language),
                                        null,
                                    )
                                }
                            }

                            // Android scheduled the transfer for later, so the caller gets the
                            // pending answer at once.
                            override fun onScheduled() = if (cont.isActive) {
                                cont.resume(pending(), null)
                            } else Unit

                            // A refusal is the only outcome here that throws, turning the Android
                            // code into an upstream_failed error.
                            override fun onError(error: Int) = if (cont.isActive) {
                                cont.resumeWithException(
                                    ErrorCatalog.error(
                                        "upstream_failed",
                                        "Android language download refused ($error).",
                                    ),
                                )
                            } else Unit
                        },
                    )
                }
            } ?: pending() else {
                // On API 33 the download is triggered without any callback, so a support query is
                // used only as a bounded wait of up to 10 seconds; its result is ignored and the
                // answer is always pending().
                recognizer.triggerModelDownload(intent(language))
                withTimeoutOrNull(10_000) {
                    suspendCancellableCoroutine<Unit> { cont ->
                        recognizer.checkRecognitionSupport(
                            intent(language),
                            app.mainExecutor,
                            object : RecognitionSupportCallback {
                                override fun onSupportResult(info: RecognitionSupport) {
                                    if (cont.isActive) cont.resume(Unit, null)
                                }

                                override fun onError(error: Int) {
                                    if (cont.isActive) cont.resume(Unit, null)
                                }
                            },
                        )
                    }
                }
                pending()
            }
        } finally {
            recognizer.destroy()
        }
    }

    /**
     * The engine is created on Main because its init callback completes ready; the method itself
     * can be called from any dispatcher.
     */
    suspend fun tts(app: BridgeApp, language: String): JSONObject {
        var engine: TextToSpeech? = null
        val ready = CompletableDeferred<Int>()
        try {
            withContext(Dispatchers.Main) {
                // The init callback completes the deferred; voice collection then runs on IO.
                engine = TextToSpeech(app) { status -> ready.complete(status) }
            }
            // A 5 second timeout and a failed init status give the same answer, engine_available
            // false.
            val status = withTimeoutOrNull(5_000) { ready.await() }
                ?: return JSONObject().put("engine_available", false).put("ready", false)
            if (status != TextToSpeech.SUCCESS) {
                return JSONObject().put("engine_available", false).put("ready", false)
            }
            return withContext(Dispatchers.IO) {
                // Voices are kept only when their full language tag equals the requested one,
                // ignoring case.
                val voices = engine?.voices.orEmpty().filter {
                    it.locale.toLanguageTag().equals(language, true)
                }
                JSONObject()
                    .put("engine_available", true)
                    .put("language", language)
                    .put(
                        "ready",
                        voices.any {
                            // Ready needs at least one matching voice that works offline and lacks
                            // the notInstalled feature; a matching network-only voice alone still
                            // gives ready false.
                            !it.isNetworkConnectionRequired &&
                                it.features.orEmpty().contains("notInstalled").not()
                        },
                    )
                    .put(
                        "voices",
                        JSONArray(
                            voices.map {
                                JSONObject()
                                    .put("id", it.name)
                                    .put("language", it.locale.toLanguageTag())
                                    .put("network_required", it.isNetworkConnectionRequired)
                                    .put("installed", !it.features.orEmpty().contains("notInstalled"))
                            },
                        ),
                    )
                    .put("download_method", "owner_setup")
            }
        } finally {
            // Shut the engine down on Main, even when the caller was cancelled.
            withContext(NonCancellable + Dispatchers.Main) { engine?.shutdown() }
        }
    }

    /**
     * The same intent is passed to support queries and downloads, so both ask about the same
     * offline language.
     */
    private fun intent(language: String): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
}
