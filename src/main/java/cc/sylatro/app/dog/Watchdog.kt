package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.LanCamera
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Re-checks search access every 250 ms while this scope is active.
 * The first check that throws cancels the job in [ctx] and ends the
 * watchdog.
 */
internal suspend fun CoroutineScope.watchdog(
    ctx: CoroutineContext,
    monitor: DogMonitor,
    epoch: Long,
    camera: String,
    enrolled: LanCamera,
    checkSearchAccess: (CoroutineContext, DogMonitor, Long, String, LanCamera) -> Unit,
) {
    while (isActive) {
        // Waits before each check, so the first check runs 250 ms after start.
        delay(250L)
        try {
            checkSearchAccess(ctx, monitor, epoch, camera, enrolled)
        } catch (e: Exception) {
            // If ctx holds no Job, nothing is cancelled, but the watchdog still stops.
            ctx[Job]?.cancel()
            return
        }
    }
}
