package cc.sylatro.app.capability

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import cc.sylatro.app.api.ErrorCatalog
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The phone's own cameras through Camera2: open a lens ([warmUp]), take one JPEG ([take]) and close it ([release]).
 * [snap] does all three for a photo nobody armed.
 */
class CameraCapture(private val ctx: Context) {

    /** An open lens with its capture session, ready to shoot. */
    class Warm internal constructor(
        val rear: Boolean,
        internal val device: CameraDevice,
        internal val session: CameraCaptureSession,
        internal val jpeg: ImageReader,
        internal val preview: ImageReader?,
        internal val chars: CameraCharacteristics,
        internal val thread: HandlerThread,
    ) {
        internal val handler = Handler(thread.looper)
    }

    /** The zoom range of the last lens opened, for the capabilities details; null before the first photo. */
    @Volatile var zoomRange: ClosedFloatingPointRange<Float>? = null
        private set

    private val manager get() = ctx.getSystemService(CameraManager::class.java)

    private fun cameraId(rear: Boolean): String? {
        val facing = if (rear) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        return manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        }
    }

    /**
     * Opens the rear or front lens with a session for full-size JPEGs. With [converge], a small preview stream runs
     * so auto exposure and focus settle while the lens waits.
     */
    suspend fun warmUp(rear: Boolean, converge: Boolean): Warm {
        val lens = if (rear) "rear" else "front"
        val id = cameraId(rear) ?: throw ErrorCatalog.error("not_supported", "This phone has no $lens camera.")
        val chars = manager.getCameraCharacteristics(id)
        val size = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.JPEG)?.maxByOrNull { it.width.toLong() * it.height }
            ?: Size(1920, 1080)
        val thread = HandlerThread("camera-$lens").apply { start() }
        val handler = Handler(thread.looper)
        var device: CameraDevice? = null
        var jpeg: ImageReader? = null
        var preview: ImageReader? = null
        try {
            device = openLens(manager, id, lens, handler)
            val d = device
            jpeg = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2)
            if (converge) preview = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener({ r -> r.acquireLatestImage()?.close() }, handler)
            }
            val surfaces = listOfNotNull(jpeg.surface, preview?.surface)
            val session = openSession(d, surfaces, lens, "capture session", handler)
            preview?.let { p ->
                session.setRepeatingRequest(d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(p.surface)
                    set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                }.build(), null, handler)
            }
            zoomRange = zoomRangeOf(chars)
            return Warm(rear, d, session, jpeg, preview, chars, thread)
        } catch (e: Throwable) {
            runCatching { device?.close() }
            runCatching { jpeg?.close() }
            runCatching { preview?.close() }
            thread.quitSafely()
            throw e
        }
    }

    /** One JPEG from an open lens; [zoom] is a zoom ratio, clamped to what the lens can do. */
    suspend fun take(w: Warm, flash: Boolean, zoom: Float?): ByteArray {
        val request = w.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
            addTarget(w.jpeg.surface)
            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            set(CaptureRequest.CONTROL_AE_MODE,
                if (flash) CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH else CaptureRequest.CONTROL_AE_MODE_ON)
            set(CaptureRequest.JPEG_ORIENTATION, w.chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0)
            set(CaptureRequest.JPEG_QUALITY, 95.toByte())
            if (zoom != null) applyZoom(this, w.chars, zoom)
        }.build()
        return withTimeoutOrNull(FRAME_MS) {
            suspendCancellableCoroutine<ByteArray> { c ->
                w.jpeg.setOnImageAvailableListener({ r ->
                    r.acquireLatestImage()?.let { img ->
                        try {
                            val buf = img.planes[0].buffer
                            val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
                            if (c.isActive) c.resume(bytes)
                        } finally { img.close() }
                    }
                }, w.handler)
                w.session.capture(request, null, w.handler)
            }
        } ?: throw ErrorCatalog.error("capture_timeout", "The camera gave no frame in time. Retry in a few seconds.")
    }

    /** Closes the lens, its session and readers. */
    fun release(w: Warm) {
        runCatching { w.session.close() }
        runCatching { w.device.close() }
        runCatching { w.jpeg.close() }
        runCatching { w.preview?.close() }
        w.thread.quitSafely()
    }

    /** Opens the lens, lets exposure settle, takes one JPEG and closes the lens again. */
    suspend fun snap(rear: Boolean, flash: Boolean, zoom: Float?): ByteArray {
        val w = warmUp(rear, true)
        try {
            delay(ArmSlot.SETTLE_MS)
            return take(w, flash, zoom)
        } finally {
            release(w)
        }
    }

    private fun zoomRangeOf(chars: CameraCharacteristics): ClosedFloatingPointRange<Float> =
        (if (Build.VERSION.SDK_INT >= 30) chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null)
            ?.let { it.lower..it.upper }
            ?: 1f..(chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f)

    private fun applyZoom(b: CaptureRequest.Builder, chars: CameraCharacteristics, zoom: Float) {
        val range = zoomRangeOf(chars)
        val z = zoom.coerceIn(range.start, range.endInclusive)
        if (Build.VERSION.SDK_INT >= 30 && chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null) {
            b.set(CaptureRequest.CONTROL_ZOOM_RATIO, z)
        } else if (z > 1f) {
            // Older phones zoom by cropping the sensor around its centre.
            val area = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
            val w = (area.width() / z).toInt()
            val h = (area.height() / z).toInt()
            val left = (area.width() - w) / 2
            val top = (area.height() - h) / 2
            b.set(CaptureRequest.SCALER_CROP_REGION, Rect(left, top, left + w, top + h))
        }
    }

    companion object {
        private const val OPEN_MS = 5_000L
        private const val FRAME_MS = 8_000L

        /** Opens camera [id] with its callbacks on [handler]; [lens] ("rear" or "front") names it in the errors. */
        @SuppressLint("MissingPermission")
        internal suspend fun openLens(manager: CameraManager, id: String, lens: String, handler: Handler): CameraDevice =
            withTimeoutOrNull(OPEN_MS) {
                suspendCancellableCoroutine<CameraDevice> { c ->
                    manager.openCamera(id, object : CameraDevice.StateCallback() {
                        override fun onOpened(d: CameraDevice) { if (c.isActive) c.resume(d) else d.close() }
                        override fun onDisconnected(d: CameraDevice) {
                            d.close()
                            if (c.isActive) c.resumeWithException(
                                ErrorCatalog.error("sensor_busy", "Another app is using the camera. Retry in a few seconds."))
                        }
                        override fun onError(d: CameraDevice, error: Int) {
                            d.close()
                            if (c.isActive) c.resumeWithException(
                                ErrorCatalog.error("service_start_blocked", "The $lens camera failed to open (error $error)."))
                        }
                    }, handler)
                }
            } ?: throw ErrorCatalog.error("capture_timeout", "The $lens camera did not open in time.")

        /** A session on [surfaces] of an open lens; [what] names the session in the refusal ("capture session"). */
        @Suppress("DEPRECATION")
        internal suspend fun openSession(
            d: CameraDevice, surfaces: List<Surface>, lens: String, what: String, handler: Handler,
        ): CameraCaptureSession =
            withTimeoutOrNull(OPEN_MS) {
                suspendCancellableCoroutine<CameraCaptureSession> { c ->
                    d.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(s: CameraCaptureSession) { if (c.isActive) c.resume(s) else s.close() }
                        override fun onConfigureFailed(s: CameraCaptureSession) {
                            if (c.isActive) c.resumeWithException(
                                ErrorCatalog.error("service_start_blocked", "The $lens camera refused the $what."))
                        }
                    }, handler)
                }
            } ?: throw ErrorCatalog.error("capture_timeout", "The $lens camera did not get ready in time.")
    }
}
