/*
 * Exposes owner-enrolled local network cameras as API endpoints, next to the framing endpoints
 * that FramingApi installs. Each handler starts with requireUsable and then finds the camera by
 * the body's "camera" id in app.lanCameras. Probe refreshes the camera's capabilities on the IO
 * dispatcher and stores them only if the caller's grant and the camera's enrollment are still
 * unchanged. Snapshot decodes one frame through RtspFrame and may keep it through CapturesModule,
 * while move sends a small relative pan / tilt or a stop. The companion holds the endpoint specs,
 * and ALL combines them with FramingApi.ALL into the list this capability advertises.
 */
package cc.sylatro.app.lancamera

import android.content.Context
import android.util.Base64

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.keptHeaders
import cc.sylatro.app.capture.CapturesModule

import io.ktor.server.routing.Route

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Owner-enrolled local cameras plus the reference framing endpoints. */
class LanCameraModule(app: BridgeApp) : Capability(app) {
    override val id = "lan_camera"
    override val titleRes = R.string.lan_title
    override val descriptionRes = R.string.lan_cap_desc
    override val group = "capture"
    override val switchKey = "lan_camera"
    override val endpoints = ALL
    /**
     * Returns "notifications_off" while capture notifications are disabled, and null otherwise.
     */
    override fun blockedReason() = if (!app.captureNotificationsOn()) "notifications_off" else null
    override fun details() = JSONObject()
        .put("reference_framing", app.cameraFraming.config())
        .put("setup", "Cameras tab. Owner enrolment only; credentials are never returned.")
        .put("live", "On the phone: Local network cameras → Live video and pan / tilt. Video only.")
    override fun Route.install(api: ApiServer) {
        // FramingApi gets the same requireUsable gate as the handlers below.
        FramingApi.install(this, api) { requireUsable() }
        with(api) {
            endpoint(LIST) {
                requireUsable()
                // Builds the list from details(), so the framing config and the setup text travel
                // with the cameras, each rendered through publicJson.
                Reply.Json(details().put("cameras", JSONArray(api.app.lanCameras.all().map(LanCamera::publicJson))))
            }
            endpoint(PROBE) { req ->
                requireUsable()
                val camera = camera(req.body)
                // Captured here so that ensureActive inside assertAssignment checks this request's
                // job even when it runs inside the IO context or the callbacks below.
                val continuity = coroutineContext
                // Re-checked before credentials are used and after discovery: grant and enrollment must be unchanged.
                val assertAssignment = {
                    continuity.ensureActive()
                    requireUsable()
                    val current = api.app.agents.get(req.agent!!.id)
                    if (current == null || current.paused || current.keyHash != req.agent!!.keyHash ||
                        !current.allows("lan_camera")
                    ) throw ErrorCatalog.error("agent_not_allowed", "Camera grant revoked.")
                    val latest = api.app.lanCameras.all().firstOrNull { it.id == camera.id }
                    if (latest == null || latest.host != camera.host || latest.username != camera.username ||
                        latest.password != camera.password || latest.talkPassword != camera.talkPassword
                    ) throw ErrorCatalog.error("conflict", "Camera enrollment changed.")
                }
                // Onvif gets assertAssignment as its authorized hook, and CameraProbe.inspect gets
                // it too, so the grant and enrollment can be re-checked during discovery.
                val updated = withContext(Dispatchers.IO) {
                    // CancellationException and ApiError are rethrown unchanged, so cancellation
                    // and the agent_not_allowed or conflict errors from assertAssignment reach the
                    // client. Any other failure is reported as upstream_failed.
                    try {
                        Onvif(camera, api.app, authorized = assertAssignment).info()
                            .let { camera.verified(it).assessed(CameraProbe.inspect(api.app, camera, it, assertAssignment)) }
                    } catch (e: CancellationException) { throw e }
                    catch (e: ApiError) { throw e }
                    catch (e: Exception) { throw ErrorCatalog.error("upstream_failed", "Could not refresh camera capabilities; check the local connection and authorized account.") }
                }
                // A final check after discovery, because the grant or the enrollment may have
                // changed while the IO work ran.
                assertAssignment()
                // replace gets the camera as it was read at the start; a false result is answered
                // with conflict instead of storing the refreshed capabilities.
                if (!api.app.lanCameras.replace(camera, updated))
                    throw ErrorCatalog.error("conflict", "Camera changed during discovery; nothing was overwritten.")
                Reply.Json(updated.publicJson())
            }
            endpoint(SNAPSHOT) { req ->
                requireUsable()
                val camera = camera(req.body)
                // Runs before the capture notice, so a rejected store request never starts the
                // camera.
                CapturesModule.checkStore(api.app, req, "lan_camera")
                val note = api.service.captureStarted("${req.agentName} is taking a local camera photo")
                // The finally ends the capture notice on success, failure and cancellation alike.
                val bytes = try { RtspFrame.snapshot(api.app, camera) }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { throw ErrorCatalog.error("upstream_failed", "Could not decode a fresh camera frame. Check its local connection and stream slots.") }
                finally { api.service.captureEnded(note) }
                req.bytesOut = bytes.size.toLong()
                // The 640 by 360 size is fixed metadata here, not read from the decoded bytes.
                // item may be null, and the JSON reply then has no "capture" field.
                val item = CapturesModule.keep(api.app, req, "lan_camera", bytes, "image/jpeg", System.currentTimeMillis(),
                    JSONObject().put("camera", camera.id).put("width_px", 640).put("height_px", 360))
                // Accepts raw as 1, "1", true or "true"; any other value returns JSON with base64
                // data.
                if (req.arg("raw") == 1 || req.arg("raw") == "1" || req.arg("raw") == true || req.arg("raw") == "true")
                    Reply.Bytes(bytes, "image/jpeg", keptHeaders(item))
                else Reply.Json(JSONObject().put("camera", camera.id).put("mime", "image/jpeg")
                    .put("width_px", 640).put("height_px", 360)
                    .put("captured_at", Instant.now().toString())
                    .put("data_base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .also { item?.let { saved -> it.put("capture", saved) } })
            }
            endpoint(MOVE) { req ->
                requireUsable()
                val camera = camera(req.body)
                // Both values are parsed even when stop is true, so a bad pan or tilt is rejected
                // before stopping. A missing key counts as 0.0.
                val pan = number(req.body, "pan"); val tilt = number(req.body, "tilt")
                val stop = req.body.opt("stop") == true
                // Cancels any framing in progress for this camera before the ONVIF Stop is sent.
                if (stop) app.cameraFraming.cancelCamera(camera.id)
                withContext(Dispatchers.IO) {
                    // Reads the capabilities first, then checks for cancellation before any motor
                    // command.
                    try { val onvif = Onvif(camera, app); val info = onvif.info(); coroutineContext.ensureActive()
                        if (!info.ptz) throw ErrorCatalog.error("invalid_parameter", "This camera does not advertise relative pan / tilt.")
                        if (stop) onvif.stop(info.profile) else onvif.move(info.profile, pan, tilt)
                    } catch (e: CameraFailure) { throw ErrorCatalog.error("upstream_failed", e.message ?: "Camera control failed.") }
                }
                Reply.Json(JSONObject().put("camera", camera.id).put("status", if (stop) "stopped" else "moved"))
            }
        }
    }
    /**
     * Returns the enrolled camera whose id equals the body's "camera" string. A missing or unknown
     * id gives invalid_parameter.
     */
    private fun camera(body: JSONObject): LanCamera = app.lanCameras.all()
        .firstOrNull { it.id == body.optString("camera") } ?: throw ErrorCatalog.error("invalid_parameter", "Choose a configured camera id from GET /v1/lan-cameras.")
    /**
     * Absent key gives 0.0. A non-number, NaN, infinity or value outside -0.1..0.1 throws. For
     * example, 0.03 passes, while 0.2 or "0.03" as a string is rejected.
     */
    private fun number(body: JSONObject, key: String) = if (!body.has(key)) 0.0 else (body.opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() && it in -0.1..0.1 }
        ?: throw ErrorCatalog.error("invalid_parameter", "$key must be a number from -0.1 to 0.1.")
    companion object {
        val LIST = EndpointSpec("GET", "/lan-cameras", "lan_camera", "Owner-configured local cameras (no credentials)", example = "GET /v1/lan-cameras",
            returns = "cameras: id, name, host; setup and live viewing instructions")
        // The raw and store params are read by the snapshot handler and by
        // CapturesModule.checkStore and keep.
        val SNAPSHOT = EndpointSpec("POST", "/lan-cameras/snapshot", "lan_camera", "Decode a fresh frame directly from a local camera", idempotent = true,
            body = listOf(Param("camera", "string", "Configured camera id", true), Param("raw", "integer", "1 returns JPEG bytes"),
                Param("store", "array", "memory, files, upload; subject to owner policy")),
            example = "POST /v1/lan-cameras/snapshot {\"camera\":\"lan:example\",\"raw\":1}", returns = "640×360 JPEG; raw bytes or data_base64, mime, width_px, height_px, captured_at",
            errors = listOf("invalid_parameter", "upstream_failed"), media = true)
        val MOVE = EndpointSpec("POST", "/lan-cameras/move", "lan_camera", "Small relative pan / tilt, only if advertised by the camera", idempotent = true,
            body = listOf(Param("camera", "string", "Configured camera id", true), Param("pan", "number", "-0.1 to 0.1, camera-native sign; verify with fresh frames"),
                Param("tilt", "number", "-0.1 to 0.1, camera-native sign; verify with fresh frames"), Param("stop", "boolean", "true sends ONVIF Stop")),
            example = "POST /v1/lan-cameras/move {\"camera\":\"lan:example\",\"pan\":0.03}", returns = "camera, status", errors = listOf("invalid_parameter", "upstream_failed"))
        // The description matches the handler: probe only reads info and inspects the camera, and
        // sends no move or stop.
        val PROBE = EndpointSpec("POST", "/lan-cameras/probe", "lan_camera",
            "Refresh enrolled camera capabilities without recording audio, playing a sound or moving motors", idempotent = true,
            body = listOf(Param("camera", "string", "Enrolled camera id", true)), example = "POST /v1/lan-cameras/probe {\"camera\":\"lan:example\"}",
            returns = "Safe per-device capabilities: advertised vs implemented vs tested, timestamp, audio codecs/directions, ONVIF feature inventory and Tapo talk credential state. Legacy cameras remain not_checked until probed.")
        // The order here is the advertised order, with the framing endpoints last.
        val ALL = listOf(LIST, SNAPSHOT, MOVE, PROBE) + FramingApi.ALL
    }
}
