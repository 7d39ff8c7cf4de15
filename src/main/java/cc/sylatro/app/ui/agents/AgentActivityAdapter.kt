package cc.sylatro.app.ui.agents

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import cc.sylatro.app.R
import cc.sylatro.app.ui.common.ActivityRows
import cc.sylatro.app.ui.common.LogRowAdapter
import cc.sylatro.app.ui.common.themeColor

/**
 * An agent's recent activity on its detail screen (layout `row_agent_activity`): one row per
 * [ActivityRows.Row], with its icon, title, detail, chips and time. A tap calls [onClick].
 */
class AgentActivityAdapter(
    private val onClick: (ActivityRows.Row) -> Unit,
) : ListAdapter<ActivityRows.Row, LogRowAdapter.Holder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogRowAdapter.Holder =
        LogRowAdapter.Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_agent_activity, parent, false))

    override fun onBindViewHolder(h: LogRowAdapter.Holder, position: Int) {
        val row = getItem(position)
        h.bind(row)
        h.title?.setTextColor(h.itemView.context.themeColor(
            if (row.isError) com.google.android.material.R.attr.colorError
            else com.google.android.material.R.attr.colorOnSurface,
        ))
        h.itemView.setOnClickListener { onClick(row) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ActivityRows.Row>() {
            override fun areItemsTheSame(a: ActivityRows.Row, b: ActivityRows.Row) = a.ts == b.ts && a.kind == b.kind
            override fun areContentsTheSame(a: ActivityRows.Row, b: ActivityRows.Row) = a == b
        }
    }
}
