/*
 * Decides when a missing dog warrants a camera search and runs it through a Driver: due checks
 * timing, nearAnchor checks pose distance, and run walks the poses list, authorizing before each
 * move and each observation. The sweep ends at the first positive observation.
 */
package cc.sylatro.app.dog

import kotlin.math.abs
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Bounded dog reacquisition search around an existing camera pose:
 * probe nearby poses, observe after each move, then return to the anchor.
 */
object PetCameraSearch {
    const val LOST_MS = 60_000L
    const val ANCHOR_MAX_AGE_MS = 30 * 60_000L
    const val COOLDOWN_MS = 5 * 60_000L
    const val TIMEOUT_MS = 60_000L

    data class Pose(val pan: Double, val tilt: Double) {
        init {
            require(pan.isFinite() && pan in -1.0..1.0)
            require(tilt.isFinite() && tilt in -1.0..1.0)
        }
    }

    /**
     * True only when no dog is currently seen, the last sighting was one to thirty minutes ago,
     * and any earlier attempt was at least five minutes ago; e.g. seen at 0, now 120000, no
     * attempt gives true.
     */
    fun due(
        now: Long,
        lastSeen: Long?,
        lastAttempt: Long?,
        latestDog: Boolean,
    ): Boolean = !latestDog && lastSeen != null && now >= lastSeen &&
        now - lastSeen in LOST_MS..ANCHOR_MAX_AGE_MS &&
        (lastAttempt == null || (now >= lastAttempt && now - lastAttempt >= COOLDOWN_MS))

    /**
     * The center comes first; offsets are clamped, so at pan 1.0 both rightward probes fall on the
     * center and distinct leaves five poses.
     */
    fun poses(center: Pose): List<Pose> =
        listOf(0.0 to 0.0, -0.035 to 0.0, 0.035 to 0.0, 0.0 to 0.035,
            0.0 to -0.035, -0.07 to 0.0, 0.07 to 0.0)
            .map { (dp, dt) ->
                Pose((center.pan + dp).coerceIn(-1.0, 1.0),
                    (center.tilt + dt).coerceIn(-1.0, 1.0))
            }.distinct()

    /**
     * The return anchor must lie close to the current center.
     */
    fun nearAnchor(center: Pose, original: Pose): Boolean =
        abs(center.pan - original.pan) <= 0.15 && abs(center.tilt - original.tilt) <= 0.10

    interface Driver {
        suspend fun authorize()
        suspend fun move(pose: Pose)
        suspend fun observe(): Boolean
        suspend fun stop()
    }

    // The driver is always stopped afterwards, whether the search succeeds, fails or throws.
    suspend fun run(driver: Driver, center: Pose, original: Pose): Boolean {
        return try {
            // Running past the timeout throws TimeoutCancellationException instead of returning
            // false.
            withTimeout(TIMEOUT_MS) {
                if (!nearAnchor(center, original)) return@withTimeout false
                for (pose in poses(center)) {
                    driver.authorize()
                    driver.move(pose)
                    driver.authorize()
                    if (driver.observe()) return@withTimeout true
                }
                driver.authorize()
                // A found dog leaves the camera at that pose; only a fruitless sweep moves back to
                // original.
                driver.move(original)
                false
            }
        } finally {
            // NonCancellable lets stop suspend even after the timeout has cancelled the coroutine.
            withContext(NonCancellable) { driver.stop() }
        }
    }
}
