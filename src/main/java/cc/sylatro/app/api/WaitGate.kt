package cc.sylatro.app.api

/**
 * Bounds concurrent waiters per agent, with a server-wide total as a second
 * ceiling. Entries are removed when the count reaches 0 so the map doesn't
 * keep agents that have no open waits.
 */
class WaitGate(private val perAgent: Int = 4, private val total: Int = 32) {

    private val open = HashMap<String, Int>()
    private var sum = 0

    @Synchronized
    fun enter(agentId: String): Boolean {
        val mine = open[agentId] ?: 0
        if (mine >= perAgent || sum >= total) return false
        open[agentId] = mine + 1
        sum++
        return true
    }

    @Synchronized
    fun exit(agentId: String) {
        // An exit with no matching enter changes nothing, so sum can't go below the real count.
        val mine = open[agentId] ?: return
        if (mine <= 1) open.remove(agentId) else open[agentId] = mine - 1
        sum--
    }
}
