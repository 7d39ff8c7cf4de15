/*
 * Runs alongside a request's work and cancels it when the agent's live record or the captured
 * capability stops matching.
 */
package cc.sylatro.app.api

import cc.sylatro.app.core.Agent

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

// Polls the agent's authorization while the work runs and cancels the work once it is no longer allowed.
internal class GuardWatcher(
    private val work: Deferred<Reply>,
    private val server: ApiServer,
    private val a: Agent,
    private val req: Req,
) {
    suspend fun watch() {
        // If the work has already finished, no polling happens.
        if (!work.isActive) return
        while (true) {
            // Polls every 200 ms, so a revocation can go unnoticed for up to that long.
            delay(200)
            val live = server.app.agents[a.id]
            // The capability is looked up only for capture endpoints; for other endpoints the
            // enabled check is skipped.
            val capability = if (req.spec.capture) server.app.registry.byId(req.spec.capability) else null
            // Cancels if the agent is gone, its key was replaced, it is paused, it lost the grant,
            // or a captured capability was switched off.
            if (
                live == null ||
                live.keyHash != a.keyHash ||
                live.paused ||
                !live.allows(req.spec.capability) ||
                (capability != null && !capability.enabled)
            ) {
                // GuardedRequest's await sees this as a CancellationException.
                work.cancel()
                return
            }
            if (!work.isActive) return
        }
    }
}
