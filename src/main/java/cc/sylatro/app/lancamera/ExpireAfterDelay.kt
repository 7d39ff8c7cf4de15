/*
 * Waits out the session lifetime, then expires the session by id.
 */
package cc.sylatro.app.lancamera

import kotlinx.coroutines.delay

internal suspend fun expireAfterDelay(sessions: FramingSessions, id: String) {
    // Sessions expire after 15 minutes.
    delay(900_000L)
    sessions.expire(id)
}
