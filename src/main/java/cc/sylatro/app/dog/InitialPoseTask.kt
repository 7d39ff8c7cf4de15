package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.Onvif
import kotlin.jvm.internal.Ref

/** Reads the camera's profile into [profile] and returns its current pose, or null when the camera
 *  doesn't support reading its position. */
internal class InitialPoseTask(
    private val client: Onvif,
    private val profile: Ref.ObjectRef<String?>,
) {
    operator fun invoke(): PetCameraSearch.Pose? {
        val p = client.info().profile
        // Stored before the position check, so stop and move can use the profile even when no pose
        // is returned.
        profile.element = p
        return if (client.positionSupported(p)) client.position(p) else null
    }
}
