package cc.sylatro.app.ui.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cc.sylatro.app.ui.common.LogRowAdapter

/**
 * Scroll listener for the activity list: hides the pill once the top is visible and
 * asks [fragment] for more rows when the end of [rows] comes near.
 */
internal class ActivityScrollListener(
    private val lm: LinearLayoutManager,
    private val fragment: ActivityFragment,
    private val rows: LogRowAdapter,
) : RecyclerView.OnScrollListener() {

    /**
     * A position of -1 (nothing visible) also counts as being at the top.
     */
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        if (lm.findFirstVisibleItemPosition() <= 0) fragment.hidePill()
        // Prefetches once the last visible row is within 20 of the end; the loadingMore check
        // stops a second request while one is running.
        if (fragment.hasMore && !fragment.loadingMore &&
            lm.findLastVisibleItemPosition() >= rows.itemCount - 20) {
            // Deferred because RecyclerView rejects adapter changes made during a scroll callback.
            rv.post { fragment.loadMore() }
        }
    }
}
