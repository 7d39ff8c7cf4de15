package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif

/** Stops camera motion; true when the stop call succeeded. */
fun feedingStop(enrollment: LanCamera, feeding: DogFeeding, token: String, profile: String): Boolean =
    runCatching { Onvif(enrollment, feeding.app, token).stop(profile) }.isSuccess
