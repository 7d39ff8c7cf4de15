package cc.sylatro.app.ui.agents

import cc.sylatro.app.core.Agent
import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.log.LogStore
import cc.sylatro.app.ui.home.HomeScene
import java.util.Calendar

/** An agent's figures for the agents list and the agent detail screen, read from the log. */
object AgentStats {

    /** Today's requests, failed requests and bytes sent back to the agent. */
    data class Today(val requests: Int, val errors: Int, val bytesOut: Long)

    /** How long a key rotation shows as "new key, waiting for the agent" while the agent stays away. */
    private const val ROTATED_WAIT_MS = 24 * 60 * 60 * 1000L

    /** The agent's requests since local midnight. */
    private fun requests(id: String) = LogQuery(
        channels = listOf("audit"),
        agentIds = listOf(id),
        kinds = listOf("request"),
        sinceTs = startOfToday(),
    )

    fun requestsToday(log: LogStore, id: String): Int = log.count(requests(id))

    fun today(log: LogStore, id: String): Today {
        val q = requests(id)
        var bytes = 0L
        log.forEach(q) { bytes += it.bytesOut ?: 0L }
        return Today(log.count(q), log.count(q.copy(result = "error")), bytes)
    }

    /** Called within the last [HomeScene.ACTIVE_MS], the same window the home screen uses. */
    fun isActive(agent: Agent, now: Long): Boolean =
        agent.lastUsedAt > 0 && now - agent.lastUsedAt < HomeScene.ACTIVE_MS

    /**
     * The key was rotated (within [ROTATED_WAIT_MS]) and the agent has not called with the new one
     * yet: it waits for a new prompt carrying the new key.
     */
    fun waitingForNewPrompt(agent: Agent, now: Long): Boolean =
        agent.keyCreatedAt > agent.createdAt && agent.lastUsedAt < agent.keyCreatedAt &&
            now - agent.keyCreatedAt < ROTATED_WAIT_MS

    private fun startOfToday(): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
