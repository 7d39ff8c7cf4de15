package cc.sylatro.app.capability

import cc.sylatro.app.BridgeService
import cc.sylatro.app.api.ErrorCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Keeps a warm front or rear camera binding in an [ArmSlot] between grants.
 * [arm] warms the camera and holds it for a number of seconds; [takeFor] hands it to a snap. Re-arming the same lens
 * reuses the binding and keeps its opened-at time.
 */
internal class CameraArm(private val lock: Mutex) {
    val slot = ArmSlot<CameraCapture.Warm>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    suspend fun arm(service: BridgeService, agentId: String, note: String, rear: Boolean, seconds: Int, allowed: () -> Boolean) {
        // An arming already held for this agent is taken over; otherwise the camera lock must be free.
        val prev = slot.claim(agentId)
        if (prev == null && !lock.tryLock()) throw ErrorCatalog.error("sensor_busy", "The camera is in use. Retry in a few seconds.")
        var token = prev?.token
        // Runs under NonCancellable so a cancelled caller never leaves a warm camera without an owner.
        try {
            withContext(NonCancellable) {
                // Start a capture session unless the taken-over arming already owns one.
                if (token == null) token = service.captureStarted(note)
                // A binding is reused only for the same lens; switching lenses releases the old
                // binding before warming the new one.
                val reuse = prev != null && prev.rear == rear
                val binding = if (reuse) prev!!.binding else {
                    prev?.let { service.camera.release(it.binding) }
                    service.camera.warmUp(rear, true)
                }
                val t = token!!
                // A reused binding keeps its first opened-at time, so re-arming does not reset it.
                val openedAt = if (reuse) prev!!.openedAt else System.currentTimeMillis()
                val generation = slot.put(agentId, rear, binding, t, openedAt)
                // The 1000L makes the product a Long, so large second counts cannot overflow Int;
                // 30 seconds gives 30000 ms.
                val until = System.currentTimeMillis() + seconds * 1000L
                scope.launch {
                    // Polls every 250 ms and ends early once allowed() turns false.
                    while (System.currentTimeMillis() < until && allowed()) delay(250)
                    // Claims only by this arming's generation.
                    slot.claimGeneration(generation)?.let { finish(service, it) }
                }
            }
        } catch (e: Throwable) {
            // On failure the capture is ended and the lock released, including a lock taken over
            // from the previous arming.
            token?.let { service.captureEnded(it) }
            lock.unlock()
            throw e
        }
    }

    /** Claims the arming held for [agentId], or null if there is none. */
    fun takeFor(agentId: String): ArmSlot.Held<CameraCapture.Warm>? = slot.claim(agentId)

    private fun done(service: BridgeService, h: ArmSlot.Held<CameraCapture.Warm>) {
        service.captureEnded(h.token); lock.unlock()
    }

    /**
     * Releases whatever is armed; the claimed binding is handed to [scope], where [finish] releases it, ends the
     * capture and unlocks.
     */
    fun releaseAll(service: BridgeService) {
        // Launched on scope, so this call never suspends.
        slot.claim()?.let { held -> scope.launch { finish(service, held) } }
    }

    suspend fun finish(service: BridgeService, h: ArmSlot.Held<CameraCapture.Warm>) {
        // The capture is ended and the lock released even if the release throws.
        try { service.camera.release(h.binding) } finally { done(service, h) }
    }
}
