package cc.sylatro.app.ui.activity

import android.view.View
import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.ui.common.LogRowAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries the first page of log entries for [query] on the IO dispatcher and shows
 * them in [rows], unless a newer reload (another [gen]) has started meanwhile or the
 * view is gone.
 */
internal suspend fun reloadLogs(
    fragment: ActivityFragment,
    rows: LogRowAdapter,
    query: LogQuery,
    gen: Int,
) {
    val (latest, result) = withContext(Dispatchers.IO) {
        fragment.app.log.latestId.value to fragment.app.log.query(query.copy(limit = 100))
    }
    // A stale generation or a destroyed view drops the result.
    if (gen != fragment.generation || fragment.binding == null) return
    // Both values default to 0 when the log is empty.
    fragment.topId = maxOf(latest, result.firstOrNull()?.id ?: 0L)
    // A full page of 100 means more may exist. Exactly 100 rows costs one extra, empty, load.
    fragment.loadingMore = false; fragment.hasMore = result.size >= 100; fragment.loaded = true
    fragment.ui.loading.visibility = View.INVISIBLE
    rows.submitList(result) {
        fragment.afterSubmit()
        // Re-checked because the callback runs later, possibly after the view is gone.
        fragment.binding?.list?.scrollToPosition(0)
    }
    fragment.updateEmpty(result.isEmpty())
    if (fragment.live) fragment.checkNew(fragment.app.log.latestId.value)
}
