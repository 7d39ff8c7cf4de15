package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif
import cc.sylatro.app.lancamera.PtzPoint
import cc.sylatro.app.lancamera.PtzSearch
import cc.sylatro.app.lancamera.PtzSpace
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Drives a portal photo search on the real camera over its ONVIF
 * service: checks access, moves and settles the camera, and
 * photographs each view, delivering either the photo or a capture
 * failure for it.
 */
internal class PortalPhotosDriver(
    private val context: CoroutineContext,
    private val authorized: () -> Unit,
    private val monitor: DogMonitor,
    private val camera: String,
    private val enrolled: LanCamera,
    private val client: Onvif,
    private val profile: String,
    private val space: PtzSpace,
    private val deliver: suspend (String, Pair<ByteArray, Reading?>?, String?) -> Unit,
    private val token: String,
    private val completed: MutableSet<String>,
) : PtzSearch.Driver {
    override suspend fun capture(view: String) {
        // Joins camera and view: camera "c1" and view "v2" give "c1|v2".
        val key = "$camera|$view"
        try {
            val photo = monitor.portalPhoto(camera, token)
            deliver(key, photo, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            deliver(key, null, "capture")
        }
        // Reached after either delivery, so a failed capture also counts as completed. Skipped on
        // cancellation or if deliver throws.
        completed.add(key)
    }

    override suspend fun stop() {
        // NonCancellable lets the stop run even while the search is being cancelled. runCatching
        // keeps a failed stop from throwing.
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                // The stop goes through a fresh client, not [client].
                Onvif(enrolled, monitor.app, token).stop(profile)
            }
        }
    }

    override suspend fun authorize() {
        portalPhotosAllowed(context, authorized, monitor, camera, enrolled)
    }

    override suspend fun position(): PtzPoint {
        return withContext(Dispatchers.IO) {
            client.searchPosition(profile)
        }
    }

    override suspend fun move(point: PtzPoint) {
        withContext(Dispatchers.IO) {
            client.moveTo(profile, space, point)
        }
    }

    override suspend fun settle(ms: Long) {
        delay(ms)
    }
}
