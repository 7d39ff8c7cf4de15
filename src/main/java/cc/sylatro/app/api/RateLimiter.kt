package cc.sylatro.app.api

import kotlin.collections.ArrayDeque

/**
 * Sliding-window rate limit keyed by string. In memory: a restart resets the windows.
 */
class RateLimiter(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val windowMs: Long = 60_000L,
) {
    private val hits = HashMap<String, ArrayDeque<Long>>()

    private fun prune(key: String): ArrayDeque<Long> {
        val deque = hits.getOrPut(key) { ArrayDeque() }
        // Drop hits that have left the window.
        val cutoff = clock() - windowMs
        // Uses <= so a hit exactly windowMs old no longer counts: with a 60000 window, a hit at
        // 1000 drops out at 61000.
        while (deque.isNotEmpty() && deque.first() <= cutoff) deque.removeFirst()
        return deque
    }

    /** Record the attempt if under [limit]; false means rate-limited (nothing recorded). */
    fun tryAcquire(key: String, limit: Int): Boolean = synchronized(this) {
        val deque = prune(key)
        if (deque.size >= limit) false else {
            deque.addLast(clock())
            true
        }
    }

    /** Record unconditionally. */
    fun record(key: String) = synchronized(this) { prune(key).addLast(clock()) }

    // Prunes first, so hits that have aged out are never counted.
    fun count(key: String): Int = synchronized(this) { prune(key).size }

    /** Seconds until the oldest hit leaves the window (0 when nothing is counted). */
    fun retryAfterS(key: String): Int = synchronized(this) {
        val deque = prune(key)
        // Rounds up to whole seconds: oldest hit at 1000, now 30500, window 60000 gives (61000 -
        // 30500 + 999) / 1000 = 31.
        if (deque.isEmpty()) 0 else
            (((deque.first() + windowMs) - clock() + 999) / 1000).toInt().coerceAtLeast(1)
    }

    companion object {
        const val NOTES_PER_AGENT = 60
        const val CAPTURES_PER_IP = 30
        const val CAPTURES_PER_AGENT = 10
        const val AUTH_FAILS_PER_IP = 5
    }
}
