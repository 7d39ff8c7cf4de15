/*
 * Fetches the next page of log rows on the IO dispatcher and appends it to the adapter, discarding
 * it if the generation changed or the view is gone.
 */
package cc.sylatro.app.ui.activity

import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.ui.common.LogRowAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Load next page
internal class LoadMoreTask(private val gen: Int, private val fragment: ActivityFragment, private val rows: LogRowAdapter, private val query: LogQuery) {
    suspend fun run() {
        val more = withContext(Dispatchers.IO) { fragment.app.log.query(query) }
        if (gen != fragment.generation || fragment.binding == null) return
        fragment.loadingMore = false
        // A page of fewer than 100 rows ends paging.
        fragment.hasMore = more.size >= 100
        fragment.footer?.showing = false
        rows.submitList(rows.currentList + more) { fragment.afterSubmit() }
    }
}
