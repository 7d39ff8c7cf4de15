package cc.sylatro.app.dog

import android.content.Context

import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif

/** the camera's current position, for the search to come back to. null when the camera can't
 * report a position for its profile. */
suspend fun rememberSearchPose(
    enrolled: LanCamera, monitor: DogMonitor,
): PetCameraSearch.Pose? {
    val client = Onvif(enrolled, monitor.app)
    val profile = client.info().profile
    // The position is only read when the camera supports it for this same profile; otherwise null.
    return if (!client.positionSupported(profile)) null else client.position(profile)
}
