package cc.sylatro.app.ui.agents

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cc.sylatro.app.R
import cc.sylatro.app.ui.common.ActivityRows
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.LogRowAdapter
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor

/**
 * An agent's recent activity on its detail screen (layout `row_agent_activity`): one row per
 * [ActivityRows.Row], with its icon, title, detail, chips and time. A tap calls [onClick].
 */
class AgentActivityAdapter(
    private val onClick: (ActivityRows.Row) -> Unit,
) : ListAdapter<ActivityRows.Row, AgentActivityAdapter.Holder>(DIFF) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView? = view.findViewById(R.id.icon)
        val title: TextView? = view.findViewById(R.id.title)
        val detail: TextView? = view.findViewById(R.id.detail)
        val time: TextView? = view.findViewById(R.id.time)
        val chips: ViewGroup? = view.findViewById(R.id.chips)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_agent_activity, parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val row = getItem(position)
        val ctx = h.itemView.context
        h.icon?.setImageResource(LogRowAdapter.icon(row.kind))
        h.title?.text = row.title
        h.title?.setTextColor(ctx.themeColor(
            if (row.isError) com.google.android.material.R.attr.colorError
            else com.google.android.material.R.attr.colorOnSurface,
        ))
        h.detail?.text = row.subtitle
        h.detail?.isVisible = !row.subtitle.isNullOrEmpty()
        h.time?.text = Fmt.time(row.ts)
        h.chips?.let { group ->
            group.removeAllViews()
            for (chip in row.chips) group.addView(TextView(ctx).apply {
                text = chip.text
                setBackgroundResource(R.drawable.agentact_bg_chip)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                val pad = dp(ctx, 6)
                setPadding(pad, pad / 3, pad, pad / 3)
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = pad }
            })
            group.isVisible = row.chips.isNotEmpty()
        }
        h.itemView.contentDescription = listOfNotNull(row.title, row.subtitle, Fmt.time(row.ts)).joinToString(". ")
        h.itemView.setOnClickListener { onClick(row) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ActivityRows.Row>() {
            override fun areItemsTheSame(a: ActivityRows.Row, b: ActivityRows.Row) = a.ts == b.ts && a.kind == b.kind
            override fun areContentsTheSame(a: ActivityRows.Row, b: ActivityRows.Row) = a == b
        }
    }
}
