package cc.sylatro.app.api

import kotlinx.coroutines.sync.Semaphore

/**
 * Groups the request guards; all of them live in memory only.
 */
class RequestState {
    val limiter = RateLimiter()
    val waits = WaitGate()
    val idempotency = IdempotencyCache()

    /** Upload concurrency cap: two in flight. */
    val uploadSlots = Semaphore(ApiServer.MAX_CONCURRENT_UPLOADS)
}
