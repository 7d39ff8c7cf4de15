package cc.sylatro.app.lancamera

import cc.sylatro.app.BridgeService
import cc.sylatro.app.core.Agent
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The [FramingEngine.Driver] backed by [RtspFrame] snapshots and rate-limited relative PTZ moves
 * through [Onvif]. Every boundary is an authorisation and cancellation checkpoint
 * ([FramingSessions.authorize]).
 */
internal class FramingDriver(
    private val sessions: FramingSessions,
    private val session: FramingSessions.Session,
    private val service: BridgeService,
    private val agent: Agent,
    private val source: String,
    private val cameras: List<LanCamera>,
    private val description: String,
    private val framing: String,
    private val ref: Ref.ObjectRef<ByteArray?>,
    private val mime: String?,
    private val limits: FramingRules.Limits,
    private val id: String,
) : FramingEngine.Driver {
    override suspend fun authorize() {
        sessions.authorize(session)
        coroutineContext.ensureActive()
    }

    override suspend fun snapshot(camera: String): ByteArray {
        // Rate limiting comes before authorisation, so a wait in the limiter is always followed by
        // a fresh check.
        captureRate(sessions, session, agent, source)
        authorize()
        // The capture is ended in finally, so it closes even when the snapshot or its validation
        // throws.
        val captureID = service.captureStarted("${agent.name} is framing a local camera target")
        return try {
            // The frame is validated and authorisation rechecked before it is returned, so a
            // revoked session gets no image.
            RtspFrame.snapshot(sessions.app, cameraFor(cameras, camera))
                .also { FramingSessions.validateImage(it); authorize() }
        } finally {
            service.captureEnded(captureID)
        }
    }

    override suspend fun assess(frame: ByteArray): FramingRules.Observation? =
        withContext(Dispatchers.IO) {
            assessFrame(this@FramingDriver, session, sessions, description, framing, ref.element, mime ?: "image/jpeg", frame)
        }

    override suspend fun displacement(before: ByteArray, after: ByteArray, axis: String): Int? =
        withContext(Dispatchers.IO) {
            measureDisplacement(this@FramingDriver, before, after, axis, session, sessions, limits)
        }

    override suspend fun controls(camera: String): CameraControls? =
        withContext(Dispatchers.IO) {
            loadControls(this@FramingDriver, camera, sessions, id, cameras, session, ::cameraFor)
        }

    override suspend fun move(camera: String, pan: Double, tilt: Double) {
        // Moves pay through the same capture rate limiter as snapshots.
        captureRate(sessions, session, agent, source)
        withContext(Dispatchers.IO) {
            authorize()
            val c = cameraFor(cameras, camera)
            val onvif = Onvif(c, sessions.app, id) { sessions.authorize(session) } // re-authorises the session
            val profile = onvif.info().profile
            // Refuse targets beyond the relative support the camera reports.
            if (!onvif.controls(profile).permits(pan, tilt))
                throw CameraFailure("Camera changed its relative PTZ support.")
            authorize()
            onvif.move(profile, pan, tilt)
            authorize()
        }
    }

    override suspend fun settle(ms: Long) {
        delay(ms)
    }

    override suspend fun stop(camera: String): Boolean = withContext(Dispatchers.IO) {
        // Stop builds Onvif without the authorisation callback, so it can still run after the
        // session is revoked; any failure yields false instead of throwing.
        runCatching { Onvif(cameraFor(cameras, camera), sessions.app).let { it.stop(it.info().profile); true } }
            .getOrDefault(false)
    }
}

/** The session's camera with [id]; throws NoSuchElementException when no listed camera has it. */
internal fun cameraFor(cameras: List<LanCamera>, id: String): LanCamera = cameras.first { it.id == id }

/**
 * Waits until both the per-agent and the per-source capture budgets allow another capture,
 * authorising the session again on every pass, including after each wait.
 */
internal suspend fun captureRate(sessions: FramingSessions, s: FramingSessions.Session, agent: Agent, source: String) {
    while (true) {
        sessions.authorize(s)
        val limiter = sessions.app.requests.limiter
        // The per-agent budget is taken before the per-source one. When the source budget refuses,
        // the agent unit stays taken and is kept for this capture while only the source is retried.
        if (limiter.tryAcquire("cap-agent:${agent.id}", 10)) {
            while (!limiter.tryAcquire("cap-ip:$source", 30)) {
                // retryAfterS is in seconds; delay takes milliseconds.
                delay(limiter.retryAfterS("cap-ip:$source") * 1000L)
                sessions.authorize(s)
            }
            return
        } else {
            delay(limiter.retryAfterS("cap-agent:${agent.id}") * 1000L)
        }
    }
}
