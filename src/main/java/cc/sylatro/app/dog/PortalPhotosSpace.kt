package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.Onvif
import cc.sylatro.app.lancamera.PtzSpace

/** the position space of the PTZ controls for the given profile; null when the camera reports none. */
suspend fun portalPhotosSpace(client: Onvif, profile: String): PtzSpace? =
    client.controls(profile).positionSpace
