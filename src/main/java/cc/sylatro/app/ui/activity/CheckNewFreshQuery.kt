package cc.sylatro.app.ui.activity

import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.LogQuery

// Fetch the rows matching the given query
internal class CheckNewFreshQuery(private val fragment: ActivityFragment, private val query: LogQuery) {
    /**
     * Runs on the calling thread; the caller must pick the dispatcher.
     */
    fun run(): List<LogEntry> = fragment.app.log.query(query)
}
