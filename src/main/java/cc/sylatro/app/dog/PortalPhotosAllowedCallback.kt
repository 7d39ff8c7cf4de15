/*
 * Holds fixed arguments so the portalPhotosAllowed access check can be passed around as a
 * no-argument callback.
 */
package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.LanCamera
import kotlin.coroutines.CoroutineContext

internal class PortalPhotosAllowedCallback(
    private val context: CoroutineContext,
    private val authorized: () -> Unit,
    private val monitor: DogMonitor,
    private val camera: String,
    private val enrolled: LanCamera,
) : () -> Unit {
    override fun invoke() {
        // Exceptions from the check are not caught here; they reach whoever invokes the callback.
        portalPhotosAllowed(context, authorized, monitor, camera, enrolled)
    }
}
