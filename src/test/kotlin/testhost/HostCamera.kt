/*
 * The phone's cameras, which the Robolectric host has only as entries with no sensor behind them: one rear and one
 * front lens (CameraManager, with their facing, orientation and output sizes for photos, previews and recordings; the
 * rear one has the flash unit, whose torch CameraManager switches and reports to its torch callbacks),
 * and for each capture request a session is given, one plain frame (the lens's solid colour with its name and the
 * time drawn on it) delivered as a JPEG to each JPEG ImageReader the request targets (HostImageReader). Repeating
 * requests (a preview) and a recorder's surface get no frames: the host's recorder writes its own clip (HostRecorder).
 * AppStart installs the lenses; the session and the readers are the host's shadows (robolectric.properties).
 */
package testhost

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.os.Handler
import android.util.Size
import java.io.ByteArrayOutputStream
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object HostCamera {
    /** A lens: its camera id, name, facing, sensor orientation, colour and largest photo size. */
    private class Lens(val id: String, val name: String, val facing: Int, val orientation: Int, val color: Int, val photo: Size)

    private val lenses = listOf(
        Lens("0", "rear", CameraCharacteristics.LENS_FACING_BACK, 90, Color.rgb(38, 84, 150), Size(2048, 1536)),
        Lens("1", "front", CameraCharacteristics.LENS_FACING_FRONT, 270, Color.rgb(36, 120, 72), Size(1600, 1200)),
    )

    /** The camera's own name of the JPEG format in its stream configurations. */
    private const val BLOB = 0x21

    /** Adds the two lenses to the host's CameraManager (once per app). */
    fun install(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        if (manager.cameraIdList.isNotEmpty()) return
        for (lens in lenses) {
            val map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, lens.photo).addOutputSize(BLOB, Size(1280, 960))
                .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                .addOutputSize(Size(1920, 1080)).addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 480))
                .build()
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).set(CameraCharacteristics.LENS_FACING, lens.facing)
            shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, lens.orientation)
            shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, lens.facing == CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            shadowOf(manager).addCamera(lens.id, chars)
        }
    }

    /** The frame [cameraId] shows now, [width]×[height]: its colour, with the lens and the time drawn on it. */
    fun frame(cameraId: String, width: Int, height: Int): Bitmap {
        val lens = lenses.first { it.id == cameraId }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(lens.color)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = height / 10f }
            drawText("${lens.name} lens", width * 0.08f, height * 0.45f, paint)
            drawText(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), width * 0.08f, height * 0.62f, paint)
        }
        return bitmap
    }

    /** [frame] as a JPEG at [quality]. */
    fun jpeg(frame: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
}

/** The host's capture session: each capture request's targets that are JPEG image readers get the lens's frame. */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class HostCameraSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val result = super.capture(request, callback, handler)
        val camera = ReflectionHelpers.getField<CameraDeviceImpl>(session, "mDeviceImpl").id
        val quality = request.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 95
        for (target in request.targets) {
            val host = HostImageReader.of(target)?.takeIf { it.realReader.imageFormat == ImageFormat.JPEG } ?: continue
            host.post(HostCamera.jpeg(HostCamera.frame(camera, host.realReader.width, host.realReader.height), quality))
        }
        return result
    }
}
