/*
 * Counts audit request entries from the last 24 hours: all of them, successful camera snapshots,
 * successful mic recordings and errors, in that order; any throw yields null.
 */
package cc.sylatro.app.ui.activity

import cc.sylatro.app.log.LogQuery

// Today summary counts
internal class LoadTodayCounts(private val fragment: ActivityFragment) {
    fun run(): List<Int>? {
        return try {
            // 86,400,000 ms is 24 hours.
            val base = LogQuery(listOf("audit"), null, listOf("request"), sinceTs = System.currentTimeMillis() - 86_400_000L)
            listOf(
                fragment.app.log.count(base),
                fragment.app.log.count(base.copy(q = "/v1/camera/snapshot", result = "ok")),
                fragment.app.log.count(base.copy(q = "/v1/mic/record", result = "ok")),
                fragment.app.log.count(base.copy(result = "error"))
            )
        } catch (_: Throwable) { null }
    }
}
