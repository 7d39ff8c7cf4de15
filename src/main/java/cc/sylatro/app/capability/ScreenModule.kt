package cc.sylatro.app.capability

import android.graphics.Bitmap
import android.os.Build
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Sizing
import cc.sylatro.app.capture.CaptureRules
import io.ktor.server.routing.Route
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/** What is on the owner's screen, taken in memory through [ScreenshotService]. */
class ScreenModule(app: BridgeApp) : Capability(app) {
    override val id = "screen"
    override val titleRes = R.string.cap_screen
    override val descriptionRes = R.string.cap_screen_desc
    override val group = "photos"
    override val switchKey = "screen"
    override val endpoints = listOf(Endpoints.SCREEN_CAPTURE)

    /** One screenshot at a time. */
    private val lock = Mutex()

    override fun blockedReason(): String? = when {
        Build.VERSION.SDK_INT < 30 -> "android_version"
        !app.captureNotificationsOn() -> "notifications_off"
        !ScreenshotService.isEnabled(app) -> "screenshot_access_off"
        ScreenshotService.instance == null -> "screenshot_service_not_running"
        else -> null
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.SCREEN_CAPTURE) { req ->
                requireUsable()
                val agent = req.agent!!
                val mode = req.arg("mode")
                if (mode != null && mode != JSONObject.NULL && mode != "private")
                    throw ErrorCatalog.error("invalid_parameter", "mode must be private.")
                val spec = Sizing.resolve(req::arg, "agent")
                val plan = try {
                    CaptureRules.plan(CaptureRules.SCREEN, app.settings.capturePolicy(), app.captures.prefs(agent.id),
                        CaptureRules.parseStore(req.arg("store")))
                } catch (e: CaptureRules.Refused) {
                    throw ErrorCatalog.error(e.reason, e.message ?: "store refused.")
                }
                val service = ScreenshotService.instance
                    ?: throw ErrorCatalog.error("service_start_blocked", "The screenshot service isn't running yet.")
                val bmp = withSensor(lock, app.getString(R.string.notif_screenshot, req.agentName)) { service.capture() }
                val at = System.currentTimeMillis()
                val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                bmp.recycle()
                val out = ImageUtil.prepare(png, "image/png", spec, forceJpeg = true)
                val kept = app.captures.keep(agent.id, CaptureRules.SCREEN, out.bytes, out.mime, at, plan,
                    JSONObject().put("width_px", out.width).put("height_px", out.height))
                req.data = JSONObject().put("width_px", out.width).put("height_px", out.height)
                if (req.wantsRaw())
                    return@endpoint req.rawReply(out, keptHeaders(kept) + mapOf("X-Sylatro-Captured-At" to isoAt(at)))
                Reply.Json(req.envelope(out, isoAt(at), "captured_at").put("mode", "private")
                    .apply { kept?.let { put("capture", it) } })
            }
        }
    }
}
