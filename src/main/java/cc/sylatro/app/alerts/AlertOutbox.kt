package cc.sylatro.app.alerts

/**
 * Abstracts the alert outbox so the planner/monitor can work against any store.
 */
interface AlertOutbox {
    /**
     * An empty list makes the planner report nothing due and no next check.
     */
    fun pending(): List<AlertEvent>

    fun add(e: AlertEvent)

    fun remove(ids: Collection<Long>)

    fun clear()

    /** Epoch ms of the last delivered batch. */
    var lastSentAt: Long
}
