package cc.sylatro.app.remoteview

import cc.sylatro.app.dog.DogStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Handles a dog status paired with the remote agent, if any: syncs the backend,
// waits out the heartbeat interval when a send isn't due yet, then publishes.
private suspend fun RemoteView.onStatus(
    event: Pair<DogStatus, String?>,
) {
    val (status, remoteAgent) = event
    if (!dogBackend || remoteAgent == null) return
    syncDogBackend()
    val now = System.currentTimeMillis()
    // Due on the first status, a running flip, or once EVERY_MS has elapsed; otherwise the send is
    // deferred instead of dropped.
    if (!RemoteViewDog.due(status.running, dogSentRunning, dogSentAt, now)) {
        // Time left in the interval, e.g. sent at 10_000 and now 25_000 gives 15_000 ms.
        val wait = dogSentAt + RemoteViewDog.EVERY_MS - now
        if (wait > 0) delay(wait)
    }
    scope.launch { requestDogPublish() }
}
