/*
 * Suspends the calling coroutine until another party completes the shared deferred.
 */
package cc.sylatro.app.relay

import kotlinx.coroutines.CompletableDeferred

// Suspends until `opened` completes.
internal class ConnectedOpenedWait(private val opened: CompletableDeferred<Unit>) {
    suspend fun run() {
        opened.await()
    }
}
