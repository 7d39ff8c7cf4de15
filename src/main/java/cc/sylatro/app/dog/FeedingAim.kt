/*
 * Runs an aiming sequence on a Driver: authorize and move, then up to twelve
 * settle-authorize-arrived rounds, all inside a timeout. A timeout counts as not reached. stop()
 * runs on every outcome, and the result is true only if both arrival and stop succeed.
 */
package cc.sylatro.app.dog

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object FeedingAim {
    interface Driver {
        suspend fun authorize(); suspend fun move(); suspend fun settle()
        suspend fun stop(): Boolean; suspend fun arrived(): Boolean
    }
    suspend fun run(driver: Driver, timeoutMs: Long = 15_000): Boolean {
        var reached = false
        var fault: Throwable? = null
        try {
            reached = withTimeoutOrNull(timeoutMs) {
                driver.authorize(); driver.move()
                repeat(12) { driver.settle(); driver.authorize(); if (driver.arrived()) return@withTimeoutOrNull true }
                false
            } ?: false
        } catch (t: Throwable) { fault = t }
        // Always stop the driver, even after a failure or cancellation
        val stopped = withContext(NonCancellable) { runCatching { driver.stop() }.getOrDefault(false) }
        // A caught failure, cancellation included, is rethrown only after stop has run.
        if (fault != null) throw fault
        return stopped && reached
    }
}
