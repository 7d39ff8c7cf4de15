package cc.sylatro.app.lancamera

import cc.sylatro.app.BridgeService
import cc.sylatro.app.core.Agent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

/**
 * Runs one framing session inside its own coroutine. Time limits and cancellation end the
 * session quietly; every exit wipes the last frame, releases the camera and writes an audit entry.
 */
internal suspend fun CoroutineScope.runFraming(
  sessions: FramingSessions,
  s: FramingSessions.Session,
  id: String,
  service: BridgeService,
  agent: Agent,
  source: String,
  cameras: List<LanCamera>,
  description: String,
  framing: String,
  frame: Ref.ObjectRef<ByteArray?>,
  mime: String,
  limits: FramingRules.Limits,
  calibrate: Boolean,
) {
  // Throws NoSuchElementException if no listed camera has this id.
  fun camera(cameraId: String): LanCamera = cameras.first { it.id == cameraId }

  // Waits until both the per-agent and the per-source capture budgets allow another capture.
  suspend fun captureRate() {
    while (true) {
      // Authorization runs again on every pass, including after each wait.
      sessions.authorize(s)
      val limiter = sessions.app.requests.limiter
      // The per-agent budget is taken before the per-source one. When the source budget refuses,
      // the agent unit stays taken.
      if (limiter.tryAcquire("cap-agent:${agent.id}", 10)) {
        if (limiter.tryAcquire("cap-ip:$source", 30)) return
        // retryAfterS is in seconds; delay takes milliseconds.
        delay(limiter.retryAfterS("cap-ip:$source") * 1000L)
      } else {
        delay(limiter.retryAfterS("cap-agent:${agent.id}") * 1000L)
      }
    }
  }

  val watchdog = launch { sessions.guard(s) }
  val driver = object : FramingEngine.Driver {
    override suspend fun capture(cameraId: String): ByteArray {
      captureRate()
      // Keeps the latest frame in the shared ref, so evaluate sees it and the finally block can
      // wipe it.
      return sessions.capture(s, camera(cameraId), limits).also { frame.element = it }
    }

    override suspend fun evaluate(state: FramingEngine.State): FramingEngine.Verdict =
      sessions.evaluate(service, agent, source, description, framing, frame.element, mime, id, state)
  }
  try {
    withTimeout(limits.timeoutS * 1000L) {
      FramingEngine.run(driver, limits, cameras, calibrate) { s.state = it }
    }
  } catch (e: TimeoutCancellationException) {
    s.state = s.state.copy(state = "limit", reason = "time_limit")
  } catch (e: CancellationException) {
    s.state = s.state.copy(state = "cancelled", reason = "cancelled_or_access_changed", pending = null)
  } finally {
    watchdog.cancel()
    // Zeroes the frame bytes before the reference is dropped.
    frame.element?.fill(0)
    frame.element = null
    s.endedAt = System.currentTimeMillis()
    CameraMotion.release(id)
    // Launched on the sessions scope because this coroutine may already be cancelled, and a
    // suspending call here would then throw.
    sessions.scope.launch { sessions.finished(id) }
    sessions.app.log.system(
      "audit",
      "setting",
      "Framing $id ended: ${s.state.state}; ${s.state.moves} moves, ${s.state.checks} checks",
    )
  }
}
