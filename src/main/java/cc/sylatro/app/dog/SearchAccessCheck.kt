package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.LanCamera
import kotlin.coroutines.CoroutineContext

/** Zero-argument form of [checkSearchAccess] bound to this search's context, epoch and camera. */
internal class SearchAccessCheck(
    private val ctx: CoroutineContext,
    private val monitor: DogMonitor,
    private val epoch: Long,
    private val camera: String,
    private val enrolled: LanCamera,
) : () -> Unit {
    /**
     * Lets callers pass the check as a plain () -> Unit; each call re-runs it with the values
     * bound here.
     */
    override fun invoke() = checkSearchAccess(ctx, monitor, epoch, camera, enrolled)
}
