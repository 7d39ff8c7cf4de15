/*
 * Runs camera framing sessions in memory. It checks each start request, saves default limits in
 * private shared preferences, and launches runFraming on a background scope. Only one session may
 * be active at a time across all agents. Status, list, photo and cancel calls only see sessions
 * owned by the calling agent. The sessions map is guarded by synchronizing on this instance.
 * Session fields are volatile so the framing coroutine and request threads see each other's
 * updates.
 */
package cc.sylatro.app.lancamera

import android.content.Context
import android.graphics.BitmapFactory

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.appdevices.AppDeviceAccess
import cc.sylatro.app.core.Agent
import cc.sylatro.app.outbound.Outbound

import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FramingSessions(internal val app: BridgeApp) {
    /**
     * SupervisorJob keeps one failed framing job from cancelling the scope or other jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = app.getSharedPreferences("camera_framing", Context.MODE_PRIVATE)
    /**
     * Insertion order makes eviction at start drop the oldest ended session first.
     */
    private val sessions = LinkedHashMap<String, Session>()

    /**
     * If the stored JSON is missing or malformed, the built-in Limits() defaults are used instead
     * of failing.
     */
    private fun defaults() = runCatching {
        FramingRules.Limits.parse(JSONObject(prefs.getString("defaults", "{}")!!))
    }.getOrDefault(FramingRules.Limits())

    /**
     * Combines the stored default limits with fixed fields; hard_limits is a constant and ignores
     * configure.
     */
    fun config() = defaults().json()
        .put("framing", "whole_target").put("calibrate", true).put("hard_limits", FramingRules.Limits(24, 48, 300, 5000L, 0.05, 0.6, 0.6, 0.6).json())
        .put("hold", "aim_only").put("zoom_control", false).put("retention_s", 900).put("model", "jev")
        .put("scope", "Selected enrolled cameras only. No network discovery.")

    @Synchronized
    @Throws(JSONException::class)
    fun configure(o: JSONObject): JSONObject {
        // Fields absent from the request keep their current stored defaults.
        val l = FramingRules.Limits.parse(o, defaults())
        // commit writes synchronously, and check throws IllegalStateException if the write fails,
        // so a failed save never reports the new config.
        check(prefs.edit().putString("defaults", l.json().toString()).commit())
        return config()
    }

    /**
     * The agent snapshot taken at start is kept so authorize can compare its key hash against the
     * current agent.
     */
    internal class Session(
        val id: String,
        val agent: cc.sylatro.app.core.Agent,
        val cameras: List<LanCamera>,
        val appId: String?,
        val limits: FramingRules.Limits
    ) {
        /**
         * endedAt stays 0 while the session is active; list, prune and start all test this.
         */
        val startedAt = System.currentTimeMillis(); @Volatile var endedAt = 0L
        @Volatile var state = FramingEngine.State(); @Volatile var cancelled = false
        @Volatile var costUsd = 0.0; @Volatile var modelCalls = 0; @Volatile var job: Job? = null
        /**
         * photo_url is only set while a frame is retained, so it disappears once prune or expire
         * clears the frame.
         */
        fun json(): JSONObject = JSONObject().put("id", id).put("state", state.state).put("reason", state.reason ?: JSONObject.NULL)
            .put("active", endedAt == 0L).put("started_at", startedAt).put("ended_at", if (endedAt > 0) endedAt else JSONObject.NULL)
            .put("camera", cameras.firstOrNull { it.id == state.camera }?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
            .put("limits", limits.json()).put("cost_usd", costUsd).put("model_calls", modelCalls).put("moves", state.moves)
            .put("checks", state.checks).put("travel", state.travel).put("observation", state.observation?.json() ?: JSONObject.NULL)
            .put("frame_retrieved_at", state.frameAt.takeIf { it > 0 } ?: JSONObject.NULL).put("sensor_timestamp_verified", false)
            .put("framing_limited", state.framingLimited).put("zoom_action", "none").put("pan_sign", state.panSign ?: JSONObject.NULL)
            .put("tilt_sign", state.tiltSign ?: JSONObject.NULL)
            .put("stop", JSONObject().put("requested", state.stopRequested).put("confirmed", state.stopConfirmed ?: JSONObject.NULL))
            .put("photo_url", state.frame?.let { "/v1/lan-cameras/framing/$id/photo" } ?: JSONObject.NULL)
            .put("hold", "Aim only. No further frames, model calls, patrol or tracking. Other camera software can override the aim.")
    }

    // Ended sessions are dropped 15 minutes after they end, together with their retained frame.
    @Synchronized private fun prune() { sessions.entries.removeAll { if (it.value.endedAt > 0 && System.currentTimeMillis() - it.value.endedAt > 900_000) { it.value.state = it.value.state.copy(frame = null, observation = null); true } else false } }

    /**
     * Drops the session at once and clears its frame and observation.
     */
    @Synchronized internal fun expire(id: String) { sessions.remove(id)?.let { it.state = it.state.copy(frame = null, observation = null) } }

    @Synchronized
    @Throws(ApiError::class, JSONException::class)
    fun start(agent: cc.sylatro.app.core.Agent, source: String, service: BridgeService, body: JSONObject): JSONObject {
        // Any active session, whatever its agent, blocks a new one.
        prune(); if (sessions.values.any { it.endedAt == 0L }) throw ErrorCatalog.error("conflict", "A camera framing operation is already active. Cancel it first.")
        if (!agent.allows("judgment")) throw ErrorCatalog.error("agent_not_allowed", "Framing sends the reference and camera frames to Jev and requires judgment access.")
        val ids = body.optJSONArray("cameras") ?: throw IllegalArgumentException("cameras must be an explicit list")
        require(ids.length() in 1..4) { "Choose 1..4 cameras" }
        // Duplicates are removed after the length check, so ["a","a"] passes as one camera. Any id
        // that is not enrolled rejects the whole request.
        val cameras = (0 until ids.length()).map { ids.getString(it) }.distinct().map { id -> app.lanCameras.all().firstOrNull { it.id == id } ?: throw IllegalArgumentException("Choose enrolled camera ids") }
        val appId = if (body.has("app")) body.getString("app").also { app -> require(AppDeviceAccess.apps.any { it.id == app }) { "Unknown app" } } else null
        val limits = FramingRules.Limits.parse(body, defaults())
        val ref = body.getJSONObject("reference"); val mime = ref.getString("mime"); require(mime in listOf("image/jpeg", "image/png")) { "reference must be JPEG or PNG" }
        // 300,000 bytes encode to 400,000 base64 characters, so this length cap rejects oversized
        // input before decoding.
        val b64 = ref.getString("data_base64"); require(b64.length <= 410_000) { "Reference exceeds 300 KB" }
        // Held in a ref so the session's end can wipe the reference bytes. Malformed base64 throws
        // IllegalArgumentException here.
        val reference = Ref.ObjectRef<ByteArray?>().apply { element = Base64.getDecoder().decode(b64) }; validateImage(reference.element!!)
        val description = body.optString("description"); require(description.length <= 500)
        val framing = body.optString("framing", "whole_target"); require(framing in listOf("whole_target", "whole_target_context"))
        // If calibrate is absent it defaults to true; a non-boolean value such as the string
        // "true" is rejected.
        val calibrate = if (body.has("calibrate")) (body.get("calibrate") as? Boolean) ?: throw IllegalArgumentException("calibrate must be boolean") else true
        // Authorize runs before the lease is taken, so a refused start leaves no lease and no
        // stored session.
        val id = UUID.randomUUID().toString(); val s = Session(id, agent, cameras, appId, limits); authorize(s)
        if (!CameraMotion.acquire(cameras.map { it.id }, id)) throw ErrorCatalog.error("conflict", "A camera already has a motion lease.")
        // Evicts ended sessions until fewer than 8 remain. The active check above means every
        // stored session has ended, so with 8 ended entries the oldest is removed and the new one
        // brings the count back to 8.
        while (sessions.size >= 8) sessions.entries.firstOrNull { it.value.endedAt > 0 }?.key?.let(sessions::remove) ?: break
        sessions[id] = s
        // The engine runs calibration, planning, moves and judgment; access is re-checked before each step.
        // runFraming releases the motion lease, ends the session and drops it 15 minutes later.
        s.job = scope.launch(Outbound.context(Outbound.Actor.agent(agent.id, agent.name))) {
            runFraming(this@FramingSessions, s, id, service, agent, source, cameras, description, framing,
                reference, mime, limits, calibrate)
        }
        return s.json()
    }

    /**
     * An id owned by another agent gets the same not_found error as an unknown id.
     */
    @Synchronized private fun owned(id: String, agentId: String): Session { prune(); return sessions[id]?.takeIf { it.agent.id == agentId } ?: throw ErrorCatalog.error("not_found", "No framing operation for this agent.") }
    @Synchronized fun list(agentId: String): JSONObject { prune(); return JSONObject().put("operations", JSONArray(sessions.values.filter { it.agent.id == agentId }.map { it.json() })) }
    fun status(id: String, agentId: String) = owned(id, agentId).json()

    // Access is checked on an uncancelled copy so a cancelled session's retained frame stays readable.
    @Throws(ApiError::class)
    fun photo(id: String, agentId: String): ByteArray { val s=owned(id,agentId).also { authorize(Session(it.id,it.agent,it.cameras,it.appId,it.limits)) }; return s.state.frame ?: throw ErrorCatalog.error("not_found", "No retained frame. Frames expire after 15 minutes.") }
    /**
     * The flag makes the next authorize throw even if the job is between suspension points. The
     * session is not ended here; the end is left to runFraming.
     */
    fun cancel(id: String, agentId: String): JSONObject { val s=owned(id,agentId); s.cancelled=true; s.job?.cancel(); return s.json().put("cancel_requested",true) }
    /**
     * Stops every active session that uses the given camera, whichever agent owns it.
     */
    @Synchronized fun cancelCamera(camera: String) { sessions.values.filter { camera in it.cameras.map(LanCamera::id) && it.endedAt == 0L }.forEach { it.cancelled = true; it.job?.cancel() } }

    /**
     * Reports every loss of access as a CancellationException with a reason, which ends the
     * coroutine in the same way as a cancel.
     */
    internal fun authorize(s: Session) {
        if (s.cancelled) throw CancellationException("cancelled")
        val current = app.agents[s.agent.id]
        // A changed key hash, a pause, or a lost lan_camera or judgment permission ends the
        // session.
        if (current == null || current.keyHash != s.agent.keyHash || current.paused || !current.allows("lan_camera") || !current.allows("judgment")) throw CancellationException("access_changed")
        // The owner gate's ApiError is turned into a cancellation so the framing loop stops
        // instead of surfacing an API error.
        try { app.alerts.checkAgentCall(false) } catch (e: ApiError) { throw CancellationException("owner_gate") }
        if (!app.settings.isOn("lan_camera") || !app.captureNotificationsOn() || Outbound.paused()) throw CancellationException("capture_disabled")
        // If a camera was removed, its host or credentials changed, or the app lost its device
        // grant, the session ends.
        s.cameras.forEach { origin -> val camera = app.lanCameras.all().firstOrNull { it.id == origin.id }; if (camera == null || camera.host != origin.host || camera.username != origin.username || camera.password != origin.password || (s.appId != null && !app.appDevices.allows(s.appId, origin.id))) throw CancellationException("device_access_changed") }
    }

    /**
     * inJustDecodeBounds reads only the header. An unreadable header leaves the bounds outside
     * 1..1568, so require fails there as well.
     */
    companion object { fun validateImage(bytes: ByteArray) { require(bytes.size in 1..300_000) { "Each image must be at most 300 KB" }; val o=BitmapFactory.Options().apply{inJustDecodeBounds=true}; BitmapFactory.decodeByteArray(bytes,0,bytes.size,o); require(o.outWidth in 1..1568 && o.outHeight in 1..1568 && o.outMimeType in listOf("image/jpeg","image/png")) { "Images must be JPEG/PNG with edges at most 1568 pixels" } } }
}
