package cc.sylatro.app.core

/**
 * Per-agent, bounded queue of items scheduled by due time. The clock is passed in as `now`.
 */
class CallbackQueue<T>(private val cap: Int = 500) {
    class Item<T>(val agentId: String, val value: T, val attempt: Int, val dueAt: Long)

    private val items = ArrayList<Item<T>>()
    val size: Int get() = items.size

    fun countFor(agentId: String) = items.count { it.agentId == agentId }

    /** Add; if the agent is at cap, evict its oldest item. Returns how many were evicted. */
    fun add(item: Item<T>): Int {
        var evicted = 0
        while (countFor(item.agentId) >= cap) {
            // Oldest means first added, not earliest dueAt.
            val oldest = items.indexOfFirst { it.agentId == item.agentId }
            items.removeAt(oldest); evicted++
        }
        items.add(item)
        return evicted
    }

    /** Pop the due item with the earliest dueAt, or null if none is due at `now`. */
    fun takeDue(now: Long): Item<T>? {
        // Ties on dueAt go to the earliest-added item; each call scans the whole list.
        val idx = items.indices.minByOrNull { items[it].dueAt } ?: return null
        // If the earliest item is not yet due, no other item can be.
        if (items[idx].dueAt > now) return null
        return items.removeAt(idx)
    }

    fun nextDueAt(): Long? = items.minOfOrNull { it.dueAt }

    fun removeAgent(agentId: String) { items.removeAll { it.agentId == agentId } }
}
