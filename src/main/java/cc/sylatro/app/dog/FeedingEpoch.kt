/*
 * A revision counter: callers keep current, and invalidate() makes all earlier kept values stale.
 */
package cc.sylatro.app.dog

import java.util.concurrent.atomic.AtomicLong

class FeedingEpoch {
    private val revision = AtomicLong()
    val current get() = revision.get()
    fun invalidate() { revision.incrementAndGet() }
    fun isCurrent(expected: Long) = current == expected
}
