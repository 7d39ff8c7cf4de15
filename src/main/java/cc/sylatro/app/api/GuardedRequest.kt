/*
 * Runs an agent's endpoint block while a GuardWatcher polls its authorization, then turns any
 * cancellation into a specific API error. The work and the watcher share one coroutineScope, and
 * the finally block cancels the watcher, so run returns only after both have stopped.
 */
package cc.sylatro.app.api

import cc.sylatro.app.outbound.Outbound

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class GuardedRequest(
    private val req: Req,
    private val block: suspend (Req) -> Reply,
    private val server: ApiServer,
) {
    suspend fun run(): Reply = coroutineScope {
        // Requests without an agent run the block directly, with no guard.
        val a = req.agent ?: return@coroutineScope block(req)
        // The work runs with this agent recorded as the outbound actor.
        val work = async(Outbound.context(Outbound.Actor.agent(a.id, a.name))) {
            GuardedWork(block, req).run()
        }
        val guard = launch {
            GuardWatcher(work, server, a, req).watch()
        }
        try {
            val reply = work.await()
            // The grant is checked again after success, because the watcher may not have polled
            // after the last change.
            server.requireGrant(a, req.spec)
            reply
        } catch (cause: CancellationException) {
            // If this coroutine was itself cancelled, the cancellation is rethrown as is, so only
            // cancellation of the work gets translated.
            currentCoroutineContext().ensureActive()
            if (cause is TimeoutCancellationException) {
                throw ErrorCatalog.error("capture_timeout", "The operation did not finish before its deadline.")
            }
            // If the grant is gone, requireGrant throws its own error; otherwise a disabled
            // capture capability is checked, and anything else is reported as a conflict.
            server.requireGrant(a, req.spec)
            if (req.spec.capture) {
                val capability = server.app.registry.byId(req.spec.capability)
                if (capability != null && !capability.enabled) {
                    throw ErrorCatalog.error("capability_disabled", "Capability was switched off during this capture.")
                }
            }
            throw ErrorCatalog.error(
                "conflict",
                "Authorization changed while this request was running. Start a new request if it is still wanted.",
            )
        } finally {
            guard.cancel()
        }
    }
}
