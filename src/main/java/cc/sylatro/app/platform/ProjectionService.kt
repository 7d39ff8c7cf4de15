package cc.sylatro.app.platform

import android.app.Activity.RESULT_OK
import android.app.KeyguardManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Display

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiError

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.delay

import org.json.JSONObject

class ProjectionService : Service() {
    private val app get() = application as BridgeApp
    @Volatile var active = false
        private set
    @Volatile private var last: ByteArray? = null
    @Volatile private var at: Long = 0
    private var projection: MediaProjection? = null
    private var virtual: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var width = 0
    private var height = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Checks every 250 ms and ends the session once Capabilities.visible reports false.
     */
    private val stopCheck = object : Runnable {
        override fun run() {
            if (!Capabilities.visible(this@ProjectionService)) stopSelf()
            else handler.postDelayed(this, 250)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's "Stop sharing" action.
        if (intent?.action == "stop") { stopSelf(); return START_NOT_STICKY }
        // A second start during a session is ignored, and its consent is never used.
        if (active) return START_NOT_STICKY
        val consent = intent?.let { IntentCompat.getParcelableExtra(it, "consent", Intent::class.java) }
            ?: return START_NOT_STICKY
        if (!Capabilities.visible(this)) { stopSelf(); return START_NOT_STICKY }
        val stop = PendingIntent.getService(this, 912,
            Intent(this, ProjectionService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE)
        // Android requires a media-projection foreground service to be running before
        // getMediaProjection is called, so this must stay ahead of it.
        ServiceCompat.startForeground(this, 912,
            NotificationCompat.Builder(this, "capture")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("SYLATRO screen sharing")
                .setContentText("Screen content can be read by your approved agents")
                .setOngoing(true)
                .addAction(0, "Stop sharing", stop)
                .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        projection = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(RESULT_OK, consent)
        // When the user or system ends the projection, the service stops too, clearing its state.
        projection?.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { stopSelf() }
        }, handler)
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
            .getRealMetrics(metrics)
        width = metrics.widthPixels
        height = metrics.heightPixels
        // acquireLatestImage below drops older queued frames, so two buffers are enough.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        // Frames are encoded at most once per 350 ms. Each Image is closed by use() even when
        // skipped.
        reader!!.setOnImageAvailableListener({ imageReader ->
            imageReader.acquireLatestImage()?.use { image ->
                if (System.currentTimeMillis() - at < 350) return@use
                val plane = image.planes[0]
                // Rows can carry padding past width pixels. Example: width 1080, pixelStride 4,
                // rowStride 4352 gives a 1088-pixel-wide bitmap, cropped back to 1080 below.
                val padded = Bitmap.createBitmap(
                    width + (plane.rowStride - plane.pixelStride * width) / plane.pixelStride,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                padded.copyPixelsFromBuffer(plane.buffer)
                val bitmap = Bitmap.createBitmap(padded, 0, 0, width, height)
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)
                last = output.toByteArray()
                at = System.currentTimeMillis()
                // createBitmap can return the source itself for a full-size crop, so it is
                // recycled only once.
                if (bitmap !== padded) bitmap.recycle()
                padded.recycle()
            }
        }, handler)
        virtual = projection!!.createVirtualDisplay(
            "Sylatro owner screen share", width, height, resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, handler
        )
        // Set only after the virtual display exists, so observe() never sees a half-built session.
        active = true
        instance = this
        handler.post(stopCheck)
        app.platform.changed()
        return START_NOT_STICKY
    }

    suspend fun observe(agent: String): JSONObject {
        app.platform.authorize(agent, "screen.observe")
        // A locked device refuses observation even while sharing continues.
        if (!active || getSystemService(KeyguardManager::class.java).isDeviceLocked) {
            throw ApiError(409, "screen_share_required", "Start a fresh share session on the phone")
        }
        val deadline = System.currentTimeMillis() + 3_000
        // Waits up to 3 s for the first frame, checking every 100 ms.
        while (last == null && System.currentTimeMillis() < deadline) delay(100)
        val image = last ?: throw ApiError(409, "no_frame", "Waiting for the first screen frame")
        return JSONObject()
            .put("as_of", at)
            .put("age_ms", System.currentTimeMillis() - at)
            .put("stale", System.currentTimeMillis() - at > 3_000)
            .put("backend", "media_projection")
            .put("content_is_untrusted", true)
            .put("image", JSONObject()
                .put("mime", "image/jpeg")
                .put("width_px", width)
                .put("height_px", height)
                .put("data_base64", Base64.encodeToString(image, Base64.NO_WRAP)))
    }

    /**
     * Clearing last keeps a later session from serving this session's frame.
     */
    override fun onDestroy() {
        active = false
        handler.removeCallbacks(stopCheck)
        virtual?.release(); reader?.close(); projection?.stop()
        last = null
        // Another service instance may already have replaced this one.
        if (instance === this) instance = null
        app.platform.changed()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null
    companion object {
        @Volatile var instance: ProjectionService? = null
            private set
    }
}
