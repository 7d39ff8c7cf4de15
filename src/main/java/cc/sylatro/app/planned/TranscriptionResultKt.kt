@file:JvmName("TranscriptionResultKt")

package cc.sylatro.app.planned

import cc.sylatro.app.api.ApiError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs [transcribe]. If it fails and the caller asked to keep the audio,
 * the failure is returned as [TranscriptionResult.error]; otherwise it is
 * rethrown. Cancellation other than a timeout is always rethrown.
 */
suspend fun transcribeKeepingAudio(
    returnAudio: Boolean,
    transcribe: suspend () -> String,
): TranscriptionResult = try {
    TranscriptionResult(text = transcribe())
} catch (e: Exception) {
    // If this coroutine itself was cancelled, rethrow here so a cancellation is never turned into
    // a result.
    currentCoroutineContext().ensureActive()
    // A timeout counts as a failed transcription, reported as "capture_timeout".
    if (e is CancellationException && e !is TimeoutCancellationException)
        throw e
    if (!returnAudio) throw e
    TranscriptionResult(
        text = null,
        error = when (e) {
            is ApiError -> e.code
            is TimeoutCancellationException -> "capture_timeout"
            else -> "transcription_failed"
        },
    )
}
