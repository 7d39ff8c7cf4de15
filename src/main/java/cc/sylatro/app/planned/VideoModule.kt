package cc.sylatro.app.planned

import android.Manifest
import android.annotation.SuppressLint
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.CameraCapture
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.captureBlocked
import cc.sylatro.app.capability.granted
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.capability.withSensor
import io.ktor.server.routing.Route
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Short MP4 clips from the phone's own camera (Camera2 into MediaRecorder). POST /v1/camera/video, returned raw:
 * at most 40 MB over HTTP, 6 MB through MCP, where the recording stops early at the limit.
 */
class VideoModule(app: BridgeApp) : Capability(app) {
    override val id = "video"
    override val titleRes = R.string.cap_video
    override val descriptionRes = R.string.cap_video_desc
    override val group = "photos"
    override val switchKey = "video"
    override val permissions = listOf(Manifest.permission.CAMERA)
    override val endpoints = listOf(PlannedEndpoints.VIDEO)

    override fun blockedReason(): String? =
        captureBlocked(app, Manifest.permission.CAMERA, app.listener.value.cameraReady)

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(PlannedEndpoints.VIDEO) {
                requireUsable()
                val rear = when (body.opt("camera") ?: "rear") {
                    "rear" -> true
                    "front" -> false
                    else -> throw ErrorCatalog.error("invalid_parameter", "camera must be rear or front.")
                }
                val seconds = Rules.integer(body.opt("duration_seconds"), "duration_seconds", 1, 30, 10)
                val audio = Rules.bool(body, "audio", false)
                val height = when (body.opt("resolution") ?: "720p") {
                    "720p" -> 720
                    "1080p" -> 1080
                    else -> throw ErrorCatalog.error("invalid_parameter", "resolution must be 720p or 1080p.")
                }
                // Sound needs the agent's microphone grant as well as Android's permission.
                if (audio) {
                    if (agent?.allows("microphone") != true) throw ErrorCatalog.error("forbidden",
                        "audio=true needs the microphone grant for your agent.")
                    if (!app.granted(Manifest.permission.RECORD_AUDIO)) throw ErrorCatalog.error("permission_denied",
                        "Sylatro doesn't have the RECORD_AUDIO permission. The owner can grant it on the Hardware access screen.",
                        mapOf("permission" to Manifest.permission.RECORD_AUDIO))
                }
                val limit = if (viaMcp) MCP_MAX else HTTP_MAX
                val at = System.currentTimeMillis()
                val clip = withSensor(app.registry.cameraLock, "Recording video for $agentName") {
                    if (audio) {
                        if (!app.registry.micLock.tryLock())
                            throw ErrorCatalog.error("sensor_busy", "The microphone is in use. Retry in a few seconds.")
                        try { record(rear, seconds, audio, height, limit) } finally { app.registry.micLock.unlock() }
                    } else record(rear, seconds, audio, height, limit)
                }
                bytesOut = clip.bytes.size.toLong()
                data = JSONObject().put("camera", if (rear) "rear" else "front").put("size_bytes", clip.bytes.size)
                Reply.Bytes(clip.bytes, "video/mp4", mapOf(
                    "X-Sylatro-Camera" to if (rear) "rear" else "front",
                    "X-Sylatro-Captured-At" to isoAt(at),
                    "X-Sylatro-Width" to clip.size.width.toString(),
                    "X-Sylatro-Height" to clip.size.height.toString(),
                    "X-Sylatro-Audio" to audio.toString(),
                    "X-Sylatro-Stopped-Early" to clip.early.toString(),
                ))
            }
        }
    }

    /** A finished recording: the MP4, its frame size, and whether the size limit ended it early. */
    private class Clip(val bytes: ByteArray, val size: Size, val early: Boolean)

    /** Records [seconds] of video (and sound with [audio]) from one lens into an MP4 of at most [limit] bytes. */
    @SuppressLint("MissingPermission")
    private suspend fun record(rear: Boolean, seconds: Int, audio: Boolean, height: Int, limit: Long): Clip {
        val manager = app.getSystemService(CameraManager::class.java)
        val facing = if (rear) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        val lens = if (rear) "rear" else "front"
        val id = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        } ?: throw ErrorCatalog.error("not_supported", "This phone has no $lens camera.")
        val chars = manager.getCameraCharacteristics(id)
        // The largest recorder size no taller than asked for; 16:9 sizes first.
        val sizes = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(MediaRecorder::class.java).orEmpty().filter { it.height <= height }
        val size = sizes.filter { it.width * 9 == it.height * 16 }.maxByOrNull { it.height }
            ?: sizes.maxByOrNull { it.width.toLong() * it.height }
            ?: Size(height * 16 / 9, height)
        val file = File(app.cacheDir, "video-${UUID.randomUUID()}.mp4")
        val thread = HandlerThread("video-$lens").apply { start() }
        val handler = Handler(thread.looper)
        val full = CompletableDeferred<Unit>()
        val recorder = MediaRecorder(app)
        var device: CameraDevice? = null
        var session: CameraCaptureSession? = null
        try {
            recorder.apply {
                if (audio) setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(file)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                if (audio) setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setVideoSize(size.width, size.height)
                setVideoFrameRate(30)
                setVideoEncodingBitRate(if (size.height >= 1080) 10_000_000 else 5_000_000)
                setOrientationHint(chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0)
                setMaxFileSize(limit)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) full.complete(Unit)
                }
                prepare()
            }
            device = CameraCapture.openLens(manager, id, lens, handler)
            val d = device
            session = CameraCapture.openSession(d, listOf(recorder.surface), lens, "recording session", handler)
            session.setRepeatingRequest(d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(recorder.surface)
            }.build(), null, handler)
            recorder.start()
            // Ends at the duration, or earlier when the size limit is reached.
            val early = withTimeoutOrNull(seconds * 1000L) { full.await() } != null
            runCatching { session.stopRepeating() }
            recorder.stop()
            return Clip(file.readBytes(), size, early)
        } finally {
            runCatching { recorder.release() }
            runCatching { session?.close() }
            runCatching { device?.close() }
            thread.quitSafely()
            file.delete()
        }
    }

    private companion object {
        const val HTTP_MAX = 40L * 1024 * 1024
        const val MCP_MAX = 6L * 1024 * 1024
    }
}
