package cc.sylatro.app.ui.activity

import cc.sylatro.app.log.LogQuery

// Count audit and agent entries
internal class ConfirmClearCount(private val fragment: ActivityFragment) {
    /**
     * Only the "audit" and "agent" kinds are counted; others are ignored.
     */
    fun run(): Int = fragment.app.log.count(LogQuery(listOf("audit", "agent")))
}
