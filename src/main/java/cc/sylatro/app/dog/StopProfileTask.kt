package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif
import kotlin.jvm.internal.Ref

/**
 * Stops continuous ONVIF pan/tilt for [camera]/[profile]. Failures are caught and returned as a [Result].
 */
internal class StopProfileTask(
    private val profile: Ref.ObjectRef<String?>,
    private val camera: LanCamera,
    private val monitor: DogMonitor,
    private val token: String,
) {
    /**
     * Returns null rather than a Result when no profile has been read, so callers can tell there
     * was nothing to stop from a stop that failed.
     */
    operator fun invoke(): Result<Unit>? {
        val p = profile.element ?: return null            // no profile yet ⇒ nothing to stop
        return runCatching { Onvif(camera, monitor.app, token).stop(p) }
    }
}
