/*
 * Takes one five-second audio sample from the phone microphone or from an enrolled LAN camera's
 * RTSP audio track, sends it as a base64 data URI for analysis, and reduces the answer to one
 * label from a fixed list. sample moves through the stages access check, capture and analysis, and
 * calls the private check before, during and after each stage, so a revoked setting, permission or
 * changed camera credential aborts the run. Capture is bracketed by captureStarted and
 * captureEnded on the running service. Each source has its own tryLock, so a second sampler fails
 * at once instead of waiting.
 */
package cc.sylatro.app.dog

import android.content.pm.PackageManager

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.capability.MicCapture
import cc.sylatro.app.judgment.Jev
import cc.sylatro.app.lancamera.CameraAudio
import cc.sylatro.app.lancamera.CameraAudioModule
import cc.sylatro.app.lancamera.CameraFailure
import cc.sylatro.app.lancamera.CameraRtsp
import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.LanNetwork

import java.util.Base64
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** One short audio sample, classified into a fixed set of sounds; no continuous analysis or dog identity. */
object DogAudio {
    const val BUILTIN = "builtin"
    /**
     * These are the labels passed to choice() in sample, and they match the criteria keys in
     * questions.
     */
    val SOUNDS = listOf("barking", "growling", "eating", "drinking", "other", "unclear")

    /**
     * && binds tighter than ||, so the "lan:" prefix and the DogCamera test apply only to ids
     * other than BUILTIN.
     */
    fun valid(id: String) = id == BUILTIN || id.startsWith("lan:") && DogCamera.isCamera(id)

    fun questions() = JSONObject()
        .put("sound", JSONObject()
            .put("type", "choice")
            .put("instructions", "Classify only the attached five-second audio sample. Do not infer continuous coverage, intent, danger or dog identity. Choose unclear if the audio is silent, corrupt or too ambiguous.")
            .put("criteria", JSONObject()
                .put("barking", "A dog barking is audible.")
                .put("growling", "A dog growling is audible.")
                .put("eating", "Repeated nearby chewing or crunching consistent with eating; do not infer an animal identity.")
                .put("drinking", "Repeated nearby lapping or drinking sounds; do not infer an animal identity.")
                .put("other", "Audible sounds without identifiable barking, growling, eating or drinking.")
                .put("unclear", "Silence, unavailable sound, or cannot tell reliably.")))

    /** [allowed] is rechecked before/after capture so quick policy changes stop audio use. */
    suspend fun sample(app: BridgeApp, source: String, allowed: () -> Boolean): DogAudioReading {
        // stage is read only by the Failure message, giving text such as "Microphone capture
        // unavailable: Microphone busy."
        var stage = "access check"
        var service: BridgeService? = null
        // capture stays null until captureStarted returns, so the finally block calls captureEnded
        // only for a capture that was actually announced.
        var capture: Long? = null
        return try {
            val running = BridgeService.running ?: error("Open Sylatro before microphone capture")
            val camera = if (source == BUILTIN) null else app.lanCameras[source]
            check(app, source, allowed, running, camera)
            service = running
            capture = running.captureStarted("Pet monitor is sampling a microphone for 5 seconds")

            stage = "capture"
            val (bytes, mime) = if (source == BUILTIN) {
                if (!app.settings.isOn("mic") || !running.micReady || app.checkSelfPermission(
                        android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    error("Check failed.")
                // Because tryLock is used, a busy microphone fails immediately, and the finally
                // block unlocks only after the lock has been taken.
                if (!app.registry.micLock.tryLock()) error("Microphone busy")
                try {
                    // After a 300 ms pause the access check is repeated, so a policy change that
                    // arrives just after the notification stops the recording before it starts.
                    delay(300)
                    check(app, source, allowed, running, camera)
                    MicCapture(app).record(5, true).let { it.bytes to "audio/mp4" }
                } finally { app.registry.micLock.unlock() }
            } else {
                val c = requireNotNull(camera)
                check(app, source, allowed, running, camera)
                if (!CameraAudioModule.audioLock.tryLock()) error("Camera microphone busy")
                try {
                    withContext(Dispatchers.IO) {
                        // The session receives the current Job and a callback that reruns check,
                        // so access is rechecked while audio is streaming.
                        CameraRtsp(c.host, c.username, c.password,
                            LanNetwork.sockets(app, c.host), 17_000,
                            currentCoroutineContext()[Job], { check(app, source, allowed, running, camera) }
                        ).use { rtsp ->
                            val track = rtsp.describe().firstOrNull {
                                // The first supported track that the camera sends (recvonly or
                                // sendrecv) is used; its rate is passed on to build the WAV.
                                it.supported && it.direction in listOf("recvonly", "sendrecv")
                            } ?: error("No supported microphone track")
                            CameraAudio.wav(rtsp.record(track, 5), track.rate) to "audio/wav"
                        }
                    }
                } finally { CameraAudioModule.audioLock.unlock() }
            }

            check(app, source, allowed, running, camera)
            // The timestamp is taken after capture and the recheck but before analysis, so the
            // reading's time does not include analysis time.
            val captured = System.currentTimeMillis()
            stage = "analysis"
            val analysed = withContext(Dispatchers.IO) {
                Jev.ask(app, "Listen to the attached short audio sample.",
                    questions(),
                    route = Jev.CLEF_ROUTE,
                    audio = listOf("data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)),
                    applet = "dog") { check(app, source, allowed, running, camera) }
            }
            check(app, source, allowed, running, camera)
            // Confidence below 0.6 downgrades the label: ("barking", 0.55) becomes "unclear" with
            // 0.55 kept as its confidence.
            val (sound, confidence) = analysed.choice("sound", SOUNDS) ?: error("No reliable audio answer")
            DogAudioReading(source, captured,
                if (confidence >= 0.6) sound else "unclear", confidence)
        } catch (c: CancellationException) { throw c
        } catch (e: Exception) {
            // Cancellation was rethrown above and never becomes a Failure. Other exceptions show
            // their message only if it is on this list, and otherwise show their class name, so
            // "Check failed." appears as "IllegalStateException". The trailing period is trimmed
            // before the suffix is added.
            throw Failure("Microphone $stage unavailable: ${when (e) {
                is Jev.Failure -> e.reason
                is CameraFailure -> e.message
                else -> e.message?.takeIf {
                    it == "Open Sylatro before microphone capture" || it == "Microphone access changed" ||
                        it == "Microphone busy" || it == "Camera microphone busy" ||
                        it == "No supported microphone track" || it == "No reliable audio answer"
                } ?: e::class.java.simpleName
            }?.trimEnd('.')}. This is not a silence reading.", e)
        } finally { capture?.let { service?.captureEnded(it) } }
    }
    /**
     * Failure keeps the original exception as its cause.
     */
    class Failure(message: String, cause: Exception) : Exception(message, cause)

    /** Throws unless access is still allowed and the settings, permission and enrolled camera are unchanged. */
    private fun check(app: BridgeApp, source: String, allowed: () -> Boolean, service: BridgeService, camera: LanCamera?) {
        /**
         * These conditions apply to both sources: the caller's policy, the dog backend flag and
         * capture notifications.
         */
        if (!allowed() || !app.remoteView.dogBackend || !app.captureNotificationsOn())
            error("Microphone access changed")
        if (source == BUILTIN) {
            if (!app.settings.isOn("mic") || !service.micReady || app.checkSelfPermission(
                    android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                error("Check failed.")
        } else {
            if (!app.settings.isOn("lan_camera") || !app.settings.isOn("lan_camera_audio") ||
                !app.appDevices.allows("dog_monitor", source))
                error("Check failed.")
            // If the source is no longer in lanCameras, !! throws NullPointerException, which
            // sample reports by class name.
            val current = app.lanCameras[source]!!
            // Comparing against the snapshot taken at the start means a camera re-enrolled with a
            // different host or credentials aborts the sample.
            if (camera == null || current.host != camera.host || current.username != camera.username ||
                current.password != camera.password) error("Check failed.")
        }
    }
}
