/*
 * Returns only after the ack deferred is completed elsewhere; cancelling the caller ends the wait.
 */
package cc.sylatro.app.relay

import kotlinx.coroutines.CompletableDeferred

// Suspends until `ack` completes.
internal class ConnectedReaderJob(private val ack: CompletableDeferred<Unit>) {
    suspend fun run() {
        ack.await()
    }
}
