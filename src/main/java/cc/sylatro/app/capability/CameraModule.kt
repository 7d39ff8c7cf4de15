package cc.sylatro.app.capability

import android.Manifest
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.api.Sizing
import cc.sylatro.app.capture.CaptureRules
import io.ktor.server.routing.Route
import kotlinx.coroutines.delay
import org.json.JSONObject

/** The phone's own camera: a photo now, and arming a lens ahead of one. */
class CameraModule(app: BridgeApp, private val registry: Registry) : Capability(app) {
    override val id = "camera"
    override val titleRes = R.string.cap_camera
    override val descriptionRes = R.string.cap_camera_desc
    override val group = "photos"
    override val switchKey = "camera"
    override val permissions = listOf(Manifest.permission.CAMERA)
    override val endpoints = listOf(Endpoints.SNAPSHOT, Endpoints.CAMERA_ARM)

    override fun blockedReason(): String? =
        captureBlocked(app, Manifest.permission.CAMERA, app.listener.value.cameraReady)

    override fun details(): JSONObject = JSONObject().apply {
        BridgeService.running?.camera?.zoomRange?.let {
            put("zoom_min", it.start.toDouble()).put("zoom_max", it.endInclusive.toDouble())
        }
        registry.cameraArm.slot.holder()?.let { put("armed", true) }
    }

    /** rear (default) or front; true for rear. */
    private fun lens(req: Req): Boolean = when (req.arg("camera") ?: JSONObject.NULL) {
        JSONObject.NULL, "rear" -> true
        "front" -> false
        else -> throw ErrorCatalog.error("invalid_parameter", "camera must be rear or front.")
    }

    /** The sizing asked for; without any, the photo is limited to 2048 px wide, and max_width_px null keeps it
     *  full size. */
    private fun sizing(req: Req): Sizing.Spec {
        val width = req.arg("max_width_px")
        return when {
            width == JSONObject.NULL -> Sizing.PRESETS.getValue("original")
            width == null && req.arg("size") == null && req.arg("max_edge_px") == null ->
                Sizing.resolve(req::arg, "large").copy(maxEdge = null, maxWidth = 2048)
            else -> Sizing.resolve(req::arg, "large")
        }
    }

    /** Where this capture is kept, refused before the camera opens. */
    private fun storePlan(req: Req, kind: String): CaptureRules.Plan = try {
        CaptureRules.plan(kind, app.settings.capturePolicy(), app.captures.prefs(req.agent!!.id),
            CaptureRules.parseStore(req.arg("store")))
    } catch (e: CaptureRules.Refused) {
        throw ErrorCatalog.error(e.reason, e.message ?: "store refused.")
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.SNAPSHOT) { req ->
                requireUsable()
                val agent = req.agent!!
                val rear = lens(req)
                val lensName = if (rear) "rear" else "front"
                val flash = req.arg("flash") == true || req.arg("flash") == "true"
                val zoom = req.arg("zoom")?.takeIf { it != JSONObject.NULL }?.let {
                    (it as? Number ?: it.toString().toDoubleOrNull())?.toFloat()?.takeIf { z -> z > 0f && z <= 100f }
                        ?: throw ErrorCatalog.error("invalid_parameter", "zoom must be a ratio such as 0.5, 1, 2 or 5.")
                }
                val spec = sizing(req)
                val plan = storePlan(req, CaptureRules.PHOTO)
                // An arming this agent holds for the same lens shoots at once, after what is left of the settle;
                // one for the other lens is closed first.
                val held = registry.cameraArm.takeFor(agent.id)
                val warm = held != null && held.rear == rear
                val bytes = if (held != null && held.rear == rear) {
                    try {
                        delay(ArmSlot.settleWaitMs(held, System.currentTimeMillis()))
                        api.service.camera.take(held.binding, flash, zoom)
                    } finally {
                        registry.cameraArm.finish(api.service, held)
                    }
                } else {
                    held?.let { registry.cameraArm.finish(api.service, it) }
                    withSensor(registry.cameraLock, app.getString(R.string.notif_taking_photo, req.agentName)) {
                        api.service.camera.snap(rear, flash, zoom)
                    }
                }
                val at = System.currentTimeMillis()
                val out = ImageUtil.prepare(bytes, "image/jpeg", spec)
                val kept = app.captures.keep(agent.id, CaptureRules.PHOTO, out.bytes, out.mime, at, plan,
                    JSONObject().put("camera", lensName).put("width_px", out.width).put("height_px", out.height))
                req.data = JSONObject().put("camera", lensName).put("width_px", out.width).put("height_px", out.height)
                if (req.wantsRaw())
                    return@endpoint req.rawReply(out, keptHeaders(kept) + mapOf(
                        "X-Sylatro-Camera" to lensName,
                        "X-Sylatro-Captured-At" to isoAt(at),
                        "X-Sylatro-Warm" to warm.toString(),
                    ))
                Reply.Json(req.envelope(out, isoAt(at), "captured_at")
                    .put("camera", lensName).put("warm", warm)
                    .apply { kept?.let { put("capture", it) } })
            }

            endpoint(Endpoints.CAMERA_ARM) { req ->
                requireUsable()
                val agent = req.agent!!
                val rear = lens(req)
                val seconds = ArmSlot.seconds(req.body.opt("seconds"))
                    ?: throw ErrorCatalog.error("invalid_parameter", "seconds must be a whole number from 1 to ${ArmSlot.MAX_SECONDS}.")
                // The lens stays open while the module stays usable and the agent keeps its grant.
                registry.cameraArm.arm(api.service, agent.id,
                    app.getString(R.string.notif_camera_armed, req.agentName), rear, seconds) {
                    enabled && blockedReason() == null &&
                        app.agents.get(agent.id)?.let { !it.paused && it.allows(id) } == true
                }
                Reply.Json(JSONObject()
                    .put("camera", if (rear) "rear" else "front")
                    .put("armed", true)
                    .put("seconds", seconds)
                    .put("armed_until", isoAt(System.currentTimeMillis() + seconds * 1000L))
                    .put("settle_ms", ArmSlot.SETTLE_MS))
            }
        }
    }
}
