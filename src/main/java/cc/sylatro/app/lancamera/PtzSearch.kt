/*
 * Moves a camera through named views, capturing each only after readback confirms arrival, then
 * returns it to where it started. run checks the start, reaches each view through go, and on any
 * failure restores the start before rethrowing; once the start is accepted, every exit calls
 * driver.stop.
 */
package cc.sylatro.app.lancamera

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Coordinates readback-confirmed moves with a camera and restores the remembered position.
 */
class PtzSearch(
    private val space: PtzSpace,
    private val driver: Driver,
) {
    interface Driver {
        suspend fun authorize()
        suspend fun position(): PtzPoint
        suspend fun move(point: PtzPoint)
        suspend fun settle(ms: Long)
        suspend fun capture(view: String)
        suspend fun stop()
    }

    class PositionUnavailable : Exception("PTZ could not reach the requested view")

    private suspend fun go(point: PtzPoint) {
        driver.authorize()
        driver.move(point)
        /**
         * Up to 80 polls; a match must still hold after settle(500), so passing through the target
         * doesn't count.
         */
        repeat(80) {
            driver.authorize()
            if (space.near(driver.position(), point)) {
                driver.settle(500)
                driver.authorize()
                if (space.near(driver.position(), point)) return
            }
            driver.settle(250)
        }
        throw PositionUnavailable()
    }

    suspend fun run(views: List<String>) {
        // Rejects empty, duplicate or unknown views before moving.
        require(views.isNotEmpty() && views.distinct().size == views.size &&
            views.all { it in PtzSpace.VIEWS })
        driver.authorize()
        val original = driver.position()
        if (!space.contains(original)) throw PositionUnavailable()
        try {
            for (view in views) {
                go(space.target(view))
                driver.capture(view)
            }
        } catch (error: Throwable) {
            // NonCancellable lets the restore run even after cancellation; a restore failure
            // replaces the original error.
            withContext(NonCancellable) {
                try {
                    driver.authorize()
                    go(original)
                } catch (restore: Throwable) {
                    driver.stop()
                    throw restore
                }
                driver.stop()
            }
            throw error
        }
        // A failed return home still stops the camera.
        try {
            driver.authorize()
            go(original)
        } catch (error: Throwable) {
            withContext(NonCancellable) { driver.stop() }
            throw error
        }
        driver.stop()
    }
}
