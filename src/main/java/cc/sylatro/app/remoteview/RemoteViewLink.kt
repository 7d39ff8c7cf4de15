package cc.sylatro.app.remoteview

import kotlinx.coroutines.delay

object RemoteViewLink {
    // Polls refresh() at most every 3 s until it succeeds, eligibility is lost or expiresAt passes.
    suspend fun awaitClaim(
        expiresAt: Long,
        eligible: () -> Boolean,
        refresh: suspend () -> Boolean,
        now: () -> Long = { System.currentTimeMillis() },
        pause: suspend (Long) -> Unit = { delay(it) }
    ) {
        while (eligible() && now() < expiresAt) {
            // Near expiry the wait shrinks (1200 ms left waits 1200), never below 1 ms.
            pause(minOf(3_000L, expiresAt - now()).coerceAtLeast(1L))
            // Rechecked after waking, so refresh() is skipped once expired or ineligible.
            if (!eligible() || now() >= expiresAt || refresh()) return
        }
    }
}
