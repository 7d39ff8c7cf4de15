package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif
import cc.sylatro.app.vision.Grids
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The driver the search pipeline acts through: authorize each step, go to a pose (then wait),
 *  observe the dog (grab a frame, run the check, recheck access and record the result), and stop
 *  the camera. */
internal class DogSearchDriver(
    private val ctx: CoroutineContext,
    private val monitor: DogMonitor,
    private val epoch: Long,
    private val camera: String,
    private val enrolled: LanCamera,
    private val client: Onvif,
    private val profile: Ref.ObjectRef<String?>,
    private val n: Int,
    private val token: String,
) : PetCameraSearch.Driver {
    override suspend fun authorize() = authorizeSearch()
    private fun authorizeSearch() = checkSearchAccess(ctx, monitor, epoch, camera, enrolled)

    override suspend fun move(pose: PetCameraSearch.Pose) {
        // Needs the profile to have been read already; the blocking ONVIF call runs on the IO
        // dispatcher.
        withContext(Dispatchers.IO) { client.goTo(profile.element!!, pose) }
        // Let the camera settle before the next step.
        delay(2000L)
        // Re-check after the two-second wait, since access may have changed during it.
        authorizeSearch()
    }

    override suspend fun observe(): Boolean {
        authorizeSearch()
        val bytes = monitor.photo(n, camera, token)
        val at = System.currentTimeMillis()
        // Count the grab and keep it as the latest photo.
        monitor.change { it.copy(photos = it.photos + 1, frame = bytes, frameAt = at, frameCamera = camera) }
        val d = monitor.check(bytes, at, camera, Grids.fromJpeg(bytes), monitor._state.value.models, inline = true)
        // Re-check before recording: the grab and check may have taken a while.
        authorizeSearch()
        monitor.record(d, camera)
        // Only a tracked dog counts; a missing track reads as not found.
        return d.tracked?.dog == true
    }

    override suspend fun stop() {
        withContext(Dispatchers.IO) {
            // Stop failures, including a profile that was never read, are swallowed here.
            runCatching { Onvif(enrolled, monitor.app, token).stop(profile.element!!) }
        }
    }
}
