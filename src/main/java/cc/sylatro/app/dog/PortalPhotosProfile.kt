package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif

import kotlin.coroutines.CoroutineContext

/** the profile the portal-photos search works against, read only once the camera is allowed. */
suspend fun portalPhotosProfile(
    client: Onvif, context: CoroutineContext,
    authorized: () -> Unit, monitor: DogMonitor,
    camera: String, enrolled: LanCamera,
): String {
    // This check runs before the camera is asked for its profile.
    DogMonitor.portalPhotosAllowed(context, authorized, monitor, camera, enrolled)
    return client.info().profile
}
