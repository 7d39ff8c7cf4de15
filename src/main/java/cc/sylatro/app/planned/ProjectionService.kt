/*
 * Runs owner-approved screen sharing as a foreground service in one of two modes, each started by
 * an intent that carries a projection consent. In grant mode, onStartCommand checks for a matching
 * pending grant and sets a deadline; capture then pulls the newest frame on demand for as long as
 * valid() holds, and a zero duration allows one capture before the service stops. In share mode,
 * share() sizes the reader to the real display and encodes frames to JPEG into a cached buffer, at
 * most one every 350 ms, and observe returns that cached frame. Only one projection runs at a
 * time. Both modes publish the service through instance, and onDestroy tears everything down and,
 * for grants, records the end.
 */
package cc.sylatro.app.planned

import android.app.Activity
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
import android.os.IBinder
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
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.platform.Capabilities
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Foreground service owning the MediaProjection, ImageReader and VirtualDisplay for owner-approved screen sharing:
 * either one agent's grant (`grant_id`, `agent_id`, consent in `data`; [capture]) or the owner's share from the
 * control center (consent in `consent`; the platform's `screen.observe`, [observe]).
 */
class ProjectionService : Service() {
    private val app get() = application as BridgeApp
    /**
     * Main-looper handler that runs expiry, stopCheck, the projection stop callback, the
     * share-mode frame listener and the virtual display callbacks, so frame encoding in share mode
     * happens on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Set only in grant mode; share mode leaves it empty.
     */
    var agentId = ""
        private set
    private var grantId = ""
    /**
     * True when the grant's duration_seconds is 0, meaning a single capture after which capture()
     * ends the session.
     */
    private var once = false
    /**
     * Set only after grant-mode setup fully succeeds; onDestroy uses it to decide whether to log
     * the end and mark the grant ended, so a failed setup keeps its failed status.
     */
    private var started = false
    /**
     * capture() takes this with tryLock, so a second concurrent call fails at once with
     * sensor_busy instead of waiting.
     */
    private val lock = Mutex()
    private val expiry = Runnable { stopSelf() }
    /**
     * Registered on both settings and agents in grant mode; any change that makes valid() false
     * posts a stop to the main thread.
     */
    private val settingsChanged = {
        if (!valid()) handler.post { stopSelf() }
    }
    /**
     * Wall-clock deadline in milliseconds; capture() sets it to 0 after a one-shot capture so
     * valid() turns false.
     */
    var expiresAt = 0L
        private set
    /**
     * Volatile because observe reads it from callers off the main thread; true only while a
     * share-mode session is set up.
     */
    @Volatile var active = false
        private set
    /**
     * Latest share-mode JPEG, and at is its encode time in milliseconds; at also drives the 350 ms
     * throttle in the frame listener.
     */
    @Volatile private var last: ByteArray? = null
    @Volatile private var at: Long = 0
    /**
     * Share-mode frame size, taken from the real display metrics; capture() uses each image's own
     * size instead.
     */
    private var width = 0
    private var height = 0
    /**
     * Polls every 250 ms while sharing and stops the service once Capabilities.visible returns
     * false.
     */
    private val stopCheck = object : Runnable {
        override fun run() {
            if (!Capabilities.visible(this@ProjectionService)) stopSelf()
            else handler.postDelayed(this, 250)
        }
    }

    /**
     * Rechecks every condition on each call, so a disabled listener or setting, a passed deadline,
     * a withdrawn agent permission or a released projection each ends the grant.
     */
    fun valid() = app.settings.listenerEnabled && app.settings.isOn("screen_share") &&
        System.currentTimeMillis() < expiresAt && app.agents.get(agentId)?.allows("screen_share") == true &&
        projection != null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // stopSelf returns Unit, so let converts it into the START_NOT_STICKY result.
        if (intent == null || intent.action == "stop") return stopSelf().let { START_NOT_STICKY }
        if (intent.hasExtra("consent")) return share(intent)
        // A grant that arrives while a projection is already running is marked failed instead of
        // replacing the running session.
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
        // Enters the foreground with the media-projection type before getMediaProjection is
        // called, because Android requires a running projection foreground service for that call.
        ServiceCompat.startForeground(this, 702, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        // The grant must match both the id and the agent and still be pending, so a grant that was
        // already decided cannot start a session.
        val grant = app.screenGrants.all().firstOrNull {
            it.optString("id") == grantId && it.optString("agent_id") == agentId && it.optString("status") == "pending"
        }
        if (grant == null || !app.settings.isOn("screen_share") || !app.settings.listenerEnabled ||
            app.agents.get(agentId)?.allows("screen_share") != true) {
            stopSelf()
            return START_NOT_STICKY
        }
        val duration = grant.getInt("duration_seconds")
        once = duration == 0
        // A one-shot grant gets a 300 s window; for example, duration 60 gives a deadline of now
        // plus 60000 ms.
        expiresAt = System.currentTimeMillis() + (if (once) 300 else duration) * 1000L
        try {
            val consent = IntentCompat.getParcelableExtra(intent, "data", Intent::class.java)
                ?: error("No projection consent")
            projection = getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(Activity.RESULT_OK, consent)
            projection!!.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { stopSelf() }
            }, handler)
            // Requested size is clamped to 1..4096 and defaults to 1080x2400.
            val width = intent.getIntExtra("width", 1080).coerceIn(1, 4096)
            val height = intent.getIntExtra("height", 2400).coerceIn(1, 4096)
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            display = projection!!.createVirtualDisplay(
                "Sylatro owner-approved screen", width, height, resources.displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, handler)
            started = true
            instance = this
            app.screenGrants.decide(grantId, "granted")
            app.log.system("audit", "grant", "Owner approved screen sharing with ${app.agents.get(agentId)?.name} for ${if (once) "one capture" else "$duration seconds"}")
            app.settings.addListener(settingsChanged); app.agents.addListener(settingsChanged)
            // Schedules the stop for the remaining time until the deadline.
            handler.postDelayed(expiry, expiresAt - System.currentTimeMillis())
        } catch (e: Exception) {
            // Any failure during setup marks the grant failed; the stop that follows skips the
            // ended bookkeeping because started is still false.
            app.screenGrants.decide(grantId, "failed")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /** The owner's share from the control center, read by agents holding `screen.observe` ([observe]). */
    private fun share(intent: Intent?): Int {
        // A second start during a session (of either kind) is ignored, and its consent is never used.
        if (projection != null) return START_NOT_STICKY
        // Without a consent extra the call returns without stopping the service.
        val consent = intent?.let { IntentCompat.getParcelableExtra(it, "consent", Intent::class.java) }
            ?: return START_NOT_STICKY
        // Checks visibility before entering the foreground, so a share never starts unless
        // Capabilities.visible returns true.
        if (!Capabilities.visible(this)) { stopSelf(); return START_NOT_STICKY }
        val stop = PendingIntent.getService(this, 912,
            Intent(this, ProjectionService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE)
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
        projection?.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { stopSelf() }
        }, handler)
        // Real metrics give the full panel size, including system bars, so the mirror has the
        // display's full resolution.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
            .getRealMetrics(metrics)
        width = metrics.widthPixels
        height = metrics.heightPixels
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        // acquireLatestImage drops older queued frames, and frames that arrive within 350 ms of
        // the last encode are closed without being used.
        reader!!.setOnImageAvailableListener({ imageReader ->
            imageReader.acquireLatestImage()?.use { image ->
                if (System.currentTimeMillis() - at < 350) return@use
                val plane = image.planes[0]
                // The row stride can exceed width times pixelStride, so the bitmap is widened to
                // hold whole rows; for example, width 1080, pixelStride 4 and rowStride 4352 give
                // 1080 + 32/4 = 1088 px.
                val padded = Bitmap.createBitmap(
                    width + (plane.rowStride - plane.pixelStride * width) / plane.pixelStride,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                padded.copyPixelsFromBuffer(plane.buffer)
                // Crops the padding back off; the identity check below avoids recycling the same
                // bitmap twice when no crop was needed.
                val bitmap = Bitmap.createBitmap(padded, 0, 0, width, height)
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)
                last = output.toByteArray()
                at = System.currentTimeMillis()
                if (bitmap !== padded) bitmap.recycle()
                padded.recycle()
            }
        }, handler)
        display = projection!!.createVirtualDisplay(
            "Sylatro owner screen share", width, height, resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, handler
        )
        // Marked active only after the display exists, so observe never sees a session without a
        // reader.
        active = true
        instance = this
        // Starts the visibility poll, which repeats until onDestroy removes it.
        handler.post(stopCheck)
        app.platform.changed()
        return START_NOT_STICKY
    }

    suspend fun observe(agent: String): JSONObject {
        // Authorization runs first, so an unauthorized agent gets that error before any state is
        // revealed.
        app.platform.authorize(agent, "screen.observe")
        if (!active || getSystemService(KeyguardManager::class.java).isDeviceLocked) {
            throw ApiError(409, "screen_share_required", "Start a fresh share session on the phone")
        }
        // Waits up to 3 s, polling every 100 ms, for the first frame of a new share.
        val deadline = System.currentTimeMillis() + 3_000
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

    @Throws(ApiError::class)
    suspend fun capture(): ByteArray {
        // tryLock fails at once instead of suspending when another capture holds the lock.
        if (!lock.tryLock()) throw ErrorCatalog.error("sensor_busy", "Screen capture already running.")
        try {
            if (!valid()) throw ErrorCatalog.error("consent_expired", "Screen grant expired.")
            // Tries immediately, then polls every 50 ms while valid() holds, for at most 5 s; if
            // the grant lapses mid-wait, the block yields null and the call reports
            // capture_timeout.
            val image = withTimeoutOrNull(5000) {
                // Exceptions from the reader are treated the same as having no frame yet.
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
                    val cropped = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
                    try {
                        ByteArrayOutputStream().use { out ->
                            cropped.compress(Bitmap.CompressFormat.JPEG, 85, out)
                            out.toByteArray()
                        }
                    } finally {
                        if (cropped !== bitmap) cropped.recycle()
                    }
                } finally {
                    bitmap.recycle()
                }
            }
            // Checks again after encoding, so a grant revoked during the capture returns no image.
            if (!valid()) throw ErrorCatalog.error("consent_expired", "Screen grant revoked during capture.")
            // After a one-shot capture the deadline is cleared and the stop is posted, so the
            // result is still returned and the lock is still released first.
            if (once) { expiresAt = 0; handler.post { stopSelf() } }
            return result
        } finally { lock.unlock() }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        // Cleared first so that observe rejects callers while teardown runs.
        active = false
        handler.removeCallbacks(stopCheck)
        last = null
        handler.removeCallbacks(expiry)
        app.settings.removeListener(settingsChanged)
        app.agents.removeListener(settingsChanged)
        // Clears instance only if it still points to this service.
        if (instance === this) instance = null
        // Releases the display before closing its reader surface, then stops the projection.
        display?.release(); display = null
        reader?.close(); reader = null
        projection?.stop(); projection = null
        // Only grant sessions that fully started are logged, marked ended and reported to the
        // agent.
        if (started) {
            app.log.system("audit", "grant", "Screen sharing ended for ${app.agents.get(agentId)?.name ?: "removed agent"}")
            app.screenGrants.decide(grantId, "ended")
            app.interactions.event(agentId, "grant.ended", JSONObject().put("id", grantId))
        }
        app.platform.changed()
        super.onDestroy()
    }
    companion object {
        /**
         * Set after setup succeeds in either mode and cleared in onDestroy.
         */
        @Volatile var instance: ProjectionService? = null
            private set
    }
}
