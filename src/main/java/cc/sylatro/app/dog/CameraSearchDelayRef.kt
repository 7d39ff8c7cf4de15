/*
 * Wraps one DogMonitor as a (String) -> Long function, passing each camera name through unchanged.
 */
package cc.sylatro.app.dog

/** Bound reference to [DogMonitor.cameraSearchDelayMs]. */
internal class CameraSearchDelayRef(private val receiver: DogMonitor) : (String) -> Long {
    override fun invoke(camera: String): Long = receiver.cameraSearchDelayMs(camera)
}
