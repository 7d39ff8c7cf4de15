/*
 * Drains the queue filled by the discovery listener and resolves services strictly one after
 * another. Each resolution suspends until ResolveListenerImpl resumes it. Cancelling it, including
 * by the timeout, runs ResolveCancelHandler.
 */
package cc.sylatro.app.lan

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves queued services one at a time, each bounded by a 750 ms timeout.
 */
internal class MdnsResolver(
    private val queue: Channel<Pair<NsdServiceInfo, String>>,
    private val discovery: LanDiscovery,
    private val nsd: NsdManager,
    private val active: AtomicBoolean,
) {
    suspend fun resolveAll() {
        // Iterating the channel only ends once it is closed. Until then the loop suspends waiting
        // for entries.
        for ((info, service) in queue) {
            // A timeout gives null and the loop continues, but an exception resumed from resolve
            // propagates out of resolveAll.
            withTimeoutOrNull(750L) { resolve(info, service) }
        }
    }

    private suspend fun CoroutineScope.resolve(info: NsdServiceInfo, type: String) = suspendCancellableCoroutine { continuation: CancellableContinuation<Unit> ->
        val listener = ResolveListenerImpl(continuation, active, discovery, type)
        // Registered before resolveService, so a timeout at any later point still asks NSD to stop
        // this resolution.
        continuation.invokeOnCancellation(ResolveCancelHandler(this, nsd, listener))
        try {
            discovery.authorized()
            nsd.resolveService(info, listener)
        } catch (e: Exception) {
            // If starting the resolution throws, the waiting coroutine fails with that exception
            // instead of waiting for the timeout.
            if (continuation.isActive) continuation.resumeWithException(e)
        }
    }
}
