package cc.sylatro.app.lancamera

import cc.sylatro.app.BridgeService
import cc.sylatro.app.core.Agent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

/**
 * Runs one framing session inside its own coroutine. Time limits and cancellation end the
 * session quietly; every exit wipes the reference photo, releases the camera and writes an audit entry.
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
  reference: Ref.ObjectRef<ByteArray?>,
  mime: String,
  limits: FramingRules.Limits,
  calibrate: Boolean,
) {
  val watchdog = launch { watchSession(sessions, s) }
  val driver = FramingDriver(sessions, s, service, agent, source, cameras, description, framing, reference, mime, limits, id)
  try {
    withTimeout(limits.timeoutS * 1000L) {
      runEngine(driver, limits, cameras, calibrate, s)
    }
  } catch (e: TimeoutCancellationException) {
    s.state = s.state.copy(state = "limit", reason = "time_limit")
  } catch (e: CancellationException) {
    s.state = s.state.copy(state = "cancelled", reason = "cancelled_or_access_changed", pending = null)
  } finally {
    watchdog.cancel()
    // Zeroes the reference bytes before they are dropped.
    reference.element?.fill(0)
    reference.element = null
    s.endedAt = System.currentTimeMillis()
    CameraMotion.release(id)
    // Launched on the sessions scope because this coroutine may already be cancelled, and a
    // suspending call here would then throw.
    sessions.scope.launch { expireAfterDelay(sessions, id) }
    sessions.app.log.system(
      "audit",
      "setting",
      "Framing $id ended: ${s.state.state}; ${s.state.moves} moves, ${s.state.checks} checks",
    )
  }
}
