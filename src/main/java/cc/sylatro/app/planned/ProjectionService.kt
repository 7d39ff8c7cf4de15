package cc.sylatro.app.planned

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ErrorCatalog
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Foreground service owning the MediaProjection, ImageReader and VirtualDisplay for owner-approved screen sharing. */
class ProjectionService : Service() {
    private val app get() = application as BridgeApp
    private val handler = Handler(Looper.getMainLooper())
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    var agentId = ""
        private set
    private var grantId = ""
    private var once = false
    private var started = false
    private val lock = Mutex()
    private val expiry = Runnable { stopSelf() }
    private val settingsChanged = {
        if (!valid()) handler.post { stopSelf() }
    }
    var expiresAt = 0L
        private set

    fun valid() = app.settings.listenerEnabled && app.settings.isOn("screen_share") &&
        System.currentTimeMillis() < expiresAt && app.agents.get(agentId)?.allows("screen_share") == true &&
        projection != null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent (system restart) or the notification's "stop" action ends sharing; nothing
        // is restarted.
        if (intent == null || intent.action == "stop") return stopSelf().let { START_NOT_STICKY }
        // Only one projection per service: a second start fails its own grant and leaves the
        // running share untouched.
        if (projection != null) {
            intent.getStringExtra("grant_id")?.let { app.screenGrants.decide(it, "failed") }
            return START_NOT_STICKY
        }
        agentId = intent.getStringExtra("agent_id").orEmpty()
        grantId = intent.getStringExtra("grant_id").orEmpty()
        val open = PendingIntent.getActivity(
            this, 702, Intent(this, OwnerToolsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(
            this, 703, Intent(this, ProjectionService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(this, "capture")
            .setSmallIcon(R.drawable.ic_nav_more)
            .setContentTitle("Screen sharing with ${app.agents.get(agentId)?.name}")
            .setContentText("Visible screen access until stopped or grant expires")
            .setContentIntent(open).setOngoing(true)
            .addAction(0, "Stop sharing", stop).build()
        // Foreground with the media-projection type must be in place before getMediaProjection,
        // and even on the early exit below.
        ServiceCompat.startForeground(this, 702, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val grant = app.screenGrants.all().map { it as JSONObject }.firstOrNull {
            it.optString("id") == grantId && it.optString("agent_id") == agentId && it.optString("status") == "pending"
        }
        // Re-checked here because the grant, settings or agent may have changed while the consent
        // prompt was open.
        if (grant == null || !app.settings.isOn("screen_share") || !app.settings.listenerEnabled ||
            app.agents.get(agentId)?.allows("screen_share") != true) {
            stopSelf()
            return START_NOT_STICKY
        }
        val duration = grant.getInt("duration_seconds")
        // A duration of 0 means a single capture, still bounded by a 300 s window; e.g. 120
        // expires 120000 ms from now.
        once = duration == 0
        expiresAt = System.currentTimeMillis() + (if (once) 300 else duration) * 1000L
        try {
            val consent = IntentCompat.getParcelableExtra(intent, "data", Intent::class.java)
                ?: error("No projection consent")
            projection = getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(Activity.RESULT_OK, consent)
            // The system or user ending the projection tears the service down too.
            projection!!.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { stopSelf() }
            }, handler)
            val width = intent.getIntExtra("width", 1080).coerceIn(1, 4096)
            val height = intent.getIntExtra("height", 2400).coerceIn(1, 4096)
            // Two buffers, so acquireLatestImage can drop an older frame and return the newest.
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            display = projection!!.createVirtualDisplay(
                "Sylatro owner-approved screen", width, height, resources.displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, handler)
            // Gates the "ended" audit and grant update in onDestroy, so a failed start never
            // reports an ending.
            started = true
            instance = this
            app.screenGrants.decide(grantId, "granted")
            app.log.system("audit", "grant", "Owner approved screen sharing with ${app.agents.get(agentId)?.name} for ${if (once) "one capture" else "$duration seconds"}")
            app.settings.addListener(settingsChanged); app.agents.addListener(settingsChanged)
            handler.postDelayed(expiry, expiresAt - System.currentTimeMillis())
        } catch (e: Exception) {
            app.screenGrants.decide(grantId, "failed")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    @Throws(ApiError::class)
    suspend fun capture(): ByteArray {
        // Concurrent captures are rejected, not queued.
        if (!lock.tryLock()) throw ErrorCatalog.error("sensor_busy", "Screen capture already running.")
        try {
            if (!valid()) throw ErrorCatalog.error("consent_expired", "Screen grant expired.")
            val image = withTimeoutOrNull(5000) {
                // A throwing acquire counts as "no frame yet"; the loop also ends as soon as the
                // grant stops being valid, giving capture_timeout.
                runCatching { reader?.acquireLatestImage() }.getOrNull()?.let { return@withTimeoutOrNull it }
                delay(50)
                while (valid()) {
                    runCatching { reader?.acquireLatestImage() }.getOrNull()?.let { return@withTimeoutOrNull it }
                    delay(50)
                }
                null
            } ?: throw ErrorCatalog.error("capture_timeout", "Android has not supplied a screen frame yet.")
            val result = image.use {
                val plane = image.planes[0]
                // Row stride may include padding beyond the visible width
                val width = image.width + (plane.rowStride - plane.pixelStride * image.width) / plane.pixelStride
                val bitmap = Bitmap.createBitmap(width, image.height, Bitmap.Config.ARGB_8888)
                try {
                    bitmap.copyPixelsFromBuffer(plane.buffer)
                    // Crops the padding columns back off; createBitmap may return the source
                    // itself.
                    val cropped = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
                    try {
                        ByteArrayOutputStream().use { out ->
                            cropped.compress(Bitmap.CompressFormat.JPEG, 85, out)
                            out.toByteArray()
                        }
                    } finally {
                        // Skipped when the crop is the source, which the outer finally recycles.
                        if (cropped !== bitmap) cropped.recycle()
                    }
                } finally {
                    bitmap.recycle()
                }
            }
            // A grant revoked while encoding discards the frame.
            if (!valid()) throw ErrorCatalog.error("consent_expired", "Screen grant revoked during capture.")
            // Zeroing expiresAt makes valid() false at once, so no second capture slips in before
            // the posted stop runs.
            if (once) { expiresAt = 0; handler.post { stopSelf() } }
            return result
        } finally { lock.unlock() }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        handler.removeCallbacks(expiry)
        app.settings.removeListener(settingsChanged)
        app.agents.removeListener(settingsChanged)
        // Cleared only if no newer service instance has replaced it.
        if (instance === this) instance = null
        // The display is released before the reader whose surface it renders into, then the
        // projection.
        display?.release(); display = null
        reader?.close(); reader = null
        projection?.stop(); projection = null
        if (started) {
            app.log.system("audit", "grant", "Screen sharing ended for ${app.agents.get(agentId)?.name ?: "removed agent"}")
            app.screenGrants.decide(grantId, "ended")
            app.interactions.event(agentId, "grant.ended", JSONObject().put("id", grantId))
        }
        super.onDestroy()
    }
    companion object {
        @Volatile var instance: ProjectionService? = null
            private set
    }
}
