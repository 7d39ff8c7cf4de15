/*
 * Records a stop request, asks the driver to stop the camera, and stores whether the stop was
 * confirmed; a thrown error counts as unconfirmed.
 */
package cc.sylatro.app.lancamera

internal suspend fun FramingEngine.stopCamera(camera: String) {
    update { it.copy(stopRequested = true) }
    val stopped = try {
        driver.stop(camera)
    } catch (e: Throwable) {
        false
    }
    // An unconfirmed stop turns only "held" into "failed", and other states keep their value.
    update {
        it.copy(
            stopConfirmed = stopped,
            state = if (!stopped && it.state == "held") "failed" else it.state,
            reason = if (!stopped) "stop_unconfirmed" else it.reason,
        )
    }
}
