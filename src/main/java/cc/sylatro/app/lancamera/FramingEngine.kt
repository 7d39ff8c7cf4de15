package cc.sylatro.app.lancamera

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Finds a target like the reference photo on the chosen cameras and centres it with bounded
 * relative PTZ moves, then holds the aim. The [driver] does the camera and model work; the engine
 * only decides, within [limits]: at most `moves` moves, `checks` model calls, `step` per move and
 * `travel` in all. With [calibrate], a probe move on each axis first learns which way the picture
 * shifts; without it the engine only observes and stops when a move would be needed.
 */
internal class FramingEngine(
    val driver: Driver,
    private val limits: FramingRules.Limits,
    private val cameraIds: List<String>,
    private val calibrate: Boolean,
    private val onState: (State) -> Unit,
) {
    /** The camera and model work of one session; each call is an authorisation checkpoint. */
    interface Driver {
        suspend fun authorize()
        suspend fun snapshot(camera: String): ByteArray
        /** The model's reading of [frame] against the reference; null when it gave none. */
        suspend fun assess(frame: ByteArray): FramingRules.Observation?
        /** Which way fixed background moved between the frames on [axis]: -1, 1, or null when unclear. */
        suspend fun displacement(before: ByteArray, after: ByteArray, axis: String): Int?
        suspend fun controls(camera: String): CameraControls?
        suspend fun move(camera: String, pan: Double, tilt: Double)
        suspend fun settle(ms: Long)
        /** Sends Stop; true when the camera confirmed it. */
        suspend fun stop(camera: String): Boolean
    }

    /** Where a session stands, as its status reports it. */
    data class State(
        val state: String = "queued",
        val reason: String? = null,
        val camera: String? = null,
        val moves: Int = 0,
        val checks: Int = 0,
        val travel: Double = 0.0,
        val observation: FramingRules.Observation? = null,
        val frameAt: Long = 0L,
        val framingLimited: Boolean = false,
        /** Which way the picture shifts for a positive pan (tilt): -1 or 1, null until calibrated. */
        val panSign: Int? = null,
        val tiltSign: Int? = null,
        val stopRequested: Boolean = false,
        val stopConfirmed: Boolean? = null,
        /** The latest frame, kept for the photo route. */
        val frame: ByteArray? = null,
        /** The move being made, while it is made. */
        val pending: String? = null,
    )

    /** What an observation calls for. */
    enum class Verdict { CENTERED, MOVE, LOST, UNCLEAR }

    @Volatile var state = State(); private set

    fun update(change: (State) -> State) {
        val next = synchronized(this) { change(state).also { state = it } }
        onState(next)
    }

    /** Runs the session to its end state. */
    suspend fun run(): State {
        var moved: String? = null
        try {
            for (camera in cameraIds) {
                update { it.copy(state = "searching", camera = camera, reason = null) }
                val seen = observe(camera) ?: return state
                if (!FramingRules.similar(seen, limits)) continue
                center(camera) { moved = camera }
                moved?.let { stopCamera(it) }
                return state
            }
            update { it.copy(state = "not_found", reason = "no_similar_target") }
            return state
        } catch (e: Throwable) {
            // A camera or model failure ends the session as failed; cancellation and the time limit go on to the
            // caller, which records them. Either way the camera it moved is still asked to stop.
            val failed = e is Exception && e !is CancellationException
            if (failed) update { it.copy(state = "failed", reason = "camera_or_model_failed", pending = null) }
            moved?.let { camera -> withContext(NonCancellable) { runCatching { stopCamera(camera) } } }
            if (!failed) throw e
            return state
        }
    }

    /** A snapshot and the model's reading of it; null (with the end state set) when the check budget is spent. */
    private suspend fun observe(camera: String): FramingRules.Observation? {
        if (state.checks >= limits.checks) {
            update { it.copy(state = "limit", reason = "check_limit", framingLimited = true) }
            return null
        }
        val frame = driver.snapshot(camera)
        update { it.copy(frame = frame, frameAt = System.currentTimeMillis(), checks = it.checks + 1) }
        val seen = driver.assess(frame)
        update { it.copy(observation = seen) }
        if (seen == null) update { it.copy(state = "unclear", reason = "no_model_answer") }
        return seen
    }

    fun verdict(seen: FramingRules.Observation): Verdict {
        if (!FramingRules.similar(seen, limits)) return Verdict.LOST
        val error = FramingRules.error(seen, limits) ?: return Verdict.UNCLEAR
        return if (error == 0) Verdict.CENTERED else Verdict.MOVE
    }

    /** Centres the target found on [camera]; [onMove] runs before the first move. */
    private suspend fun center(camera: String, onMove: () -> Unit) {
        update { it.copy(state = "centering") }
        var controls: CameraControls? = null
        while (true) {
            val seen = state.observation ?: return
            when (verdict(seen)) {
                Verdict.CENTERED -> {
                    val size = seen.size?.takeIf { it.second >= limits.confidence }?.first
                    update { it.copy(state = "held", reason = "centered", framingLimited = size != "suitable") }
                    return
                }
                Verdict.LOST -> { update { it.copy(state = "lost", reason = "target_lost") }; return }
                Verdict.UNCLEAR -> { update { it.copy(state = "unclear", reason = "position_unclear") }; return }
                Verdict.MOVE -> {}
            }
            if (!calibrate && (state.panSign == null || state.tiltSign == null)) {
                update { it.copy(state = "limit", reason = "calibration_off", framingLimited = true) }
                return
            }
            if (controls == null) {
                controls = driver.controls(camera)
                if (controls == null || !controls.relative) {
                    update { it.copy(state = "limit", reason = "no_relative_ptz", framingLimited = true) }
                    return
                }
            }
            val h = FramingRules.direction(seen.horizontal, "left", "right", limits.confidence) ?: 0
            val v = FramingRules.direction(seen.vertical, "up", "down", limits.confidence) ?: 0
            if (h != 0 && state.panSign == null) {
                onMove()
                if (!probe(camera, "horizontal")) return
                continue
            }
            if (v != 0 && state.tiltSign == null) {
                onMove()
                if (!probe(camera, "vertical")) return
                continue
            }
            // The picture should shift against the target's offset: pan by -offset x shift sign.
            val pan = if (h == 0) 0.0 else -h * state.panSign!! * amount(seen.panAmount)
            val tilt = if (v == 0) 0.0 else -v * state.tiltSign!! * amount(seen.tiltAmount)
            if (pan == 0.0 && tilt == 0.0) {
                update { it.copy(state = "unclear", reason = "amount_unclear") }
                return
            }
            onMove()
            if (!step(camera, pan, tilt)) return
            if (observe(camera) == null) return
        }
    }

    /** The move for an amount answer, within the step limit; 0 when the amount is unusable. */
    private fun amount(answer: Pair<String, Double>?): Double {
        if (answer == null || !(answer.second >= limits.confidence)) return limits.step / 3
        return when (answer.first) {
            "small" -> limits.step / 3
            "medium" -> limits.step * 2 / 3
            "large" -> limits.step
            else -> 0.0
        }
    }

    /** One bounded move and its settle; false (with the end state set) when a limit stops it. */
    private suspend fun step(camera: String, pan: Double, tilt: Double): Boolean {
        val distance = abs(pan) + abs(tilt)
        if (state.moves >= limits.moves) {
            update { it.copy(state = "limit", reason = "move_limit", framingLimited = true) }
            return false
        }
        if (state.travel + distance > limits.travel) {
            update { it.copy(state = "limit", reason = "travel_limit", framingLimited = true) }
            return false
        }
        update { it.copy(pending = "pan $pan, tilt $tilt") }
        driver.move(camera, pan, tilt)
        update { it.copy(pending = null, moves = it.moves + 1, travel = it.travel + distance) }
        driver.settle(limits.settleMs)
        return true
    }

    /** Learns which way the picture shifts for a positive move on [axis]. */
    private suspend fun probe(camera: String, axis: String): Boolean {
        update { it.copy(state = "calibrating") }
        val before = state.frame ?: return false
        val horizontal = axis == "horizontal"
        if (!step(camera, if (horizontal) limits.step else 0.0, if (horizontal) 0.0 else limits.step)) return false
        if (state.checks >= limits.checks) {
            update { it.copy(state = "limit", reason = "check_limit", framingLimited = true) }
            return false
        }
        val after = driver.snapshot(camera)
        update { it.copy(frame = after, frameAt = System.currentTimeMillis(), checks = it.checks + 1) }
        val shift = driver.displacement(before, after, axis)
        if (shift == null) {
            update { it.copy(state = "unclear", reason = "calibration_unclear") }
            return false
        }
        update { if (horizontal) it.copy(panSign = shift) else it.copy(tiltSign = shift) }
        update { it.copy(state = "centering") }
        return observe(camera) != null
    }
}
