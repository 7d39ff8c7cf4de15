package cc.sylatro.app.lancamera

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls authorisation every 100 ms and cancels the session's job once authorisation fails.
 */
internal suspend fun CoroutineScope.watchSession(sessions: FramingSessions, session: FramingSessions.Session) {
    while (isActive) {
        delay(100)
        // Only CancellationException counts as revocation; any other exception propagates and ends
        // the watchdog.
        try {
            sessions.authorize(session)
        } catch (e: CancellationException) {
            session.job?.cancel()
            return
        }
    }
}
