package cc.sylatro.app.ui.common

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
import cc.sylatro.app.core.AgentRegistry
import cc.sylatro.app.log.LogEntry

/**
 * Log entries as rows (layout `row_log_entry`): an icon for what the entry is about, the sentence,
 * its detail, chips (endpoint, status, size, time taken) and the time. A tap calls [onOpenAgent]
 * with the entry.
 */
class LogRowAdapter(
    private val agents: AgentRegistry,
    private val onOpenAgent: (LogEntry) -> Unit,
) : ListAdapter<LogEntry, LogRowAdapter.Holder>(DIFF) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView? = view.findViewById(R.id.icon)
        val title: TextView? = view.findViewById(R.id.title)
        val subtitle: TextView? = view.findViewById(R.id.detail)
        val time: TextView? = view.findViewById(R.id.time)
        val chips: ViewGroup? = view.findViewById(R.id.chips)
        val stripe: View? = view.findViewById(R.id.error_stripe)

        /** Fills the row's views from [row]: icon, sentence, detail, time, error stripe and chips. */
        fun bind(row: ActivityRows.Row) {
            val ctx = itemView.context
            icon?.setImageResource(LogRowAdapter.icon(row.kind))
            title?.text = row.title
            subtitle?.text = row.subtitle
            subtitle?.isVisible = !row.subtitle.isNullOrEmpty()
            time?.text = Fmt.time(row.ts)
            stripe?.isVisible = row.isError
            chips?.let { group ->
                group.removeAllViews()
                for (chip in row.chips) group.addView(TextView(ctx).apply {
                    text = chip.text
                    setBackgroundResource(R.drawable.agentact_bg_chip)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    setTextColor(chipColor(this, chip.style))
                    val pad = dp(ctx, 6)
                    setPadding(pad, pad / 3, pad, pad / 3)
                    layoutParams = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { marginEnd = pad }
                })
                group.isVisible = row.chips.isNotEmpty()
            }
            itemView.contentDescription = listOfNotNull(row.title, row.subtitle, Fmt.time(row.ts)).joinToString(". ")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_log_entry, parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val e = getItem(position)
        // The current name of the agent, so a renamed agent reads under its new name.
        val name = e.agentId?.let { agents.get(it)?.name } ?: e.agent
        h.bind(ActivityRows.row(ActivityRows.Item.Single(e), name))
        h.itemView.setOnClickListener { onOpenAgent(e) }
    }

    companion object {
        private fun chipColor(v: View, style: ActivityRows.ChipStyle): Int = themeColor(
            v.context,
            when (style) {
                ActivityRows.ChipStyle.ERROR -> com.google.android.material.R.attr.colorError
                ActivityRows.ChipStyle.OK -> com.google.android.material.R.attr.colorPrimary
                ActivityRows.ChipStyle.WAITING -> com.google.android.material.R.attr.colorTertiary
                else -> com.google.android.material.R.attr.colorOnSurfaceVariant
            },
        )

        /** The icon for what a row is about. */
        fun icon(kind: ActivityRows.Kind): Int = when (kind) {
            ActivityRows.Kind.WAIT -> R.drawable.agentact_ic_hourglass
            ActivityRows.Kind.EVENTS -> R.drawable.agentact_ic_bell
            ActivityRows.Kind.INTERACTION -> R.drawable.agentact_ic_chat
            ActivityRows.Kind.CAMERA -> R.drawable.agentact_ic_camera
            ActivityRows.Kind.SCREEN -> R.drawable.agentact_ic_phone
            ActivityRows.Kind.MIC -> R.drawable.agentact_ic_mic
            ActivityRows.Kind.IMAGE, ActivityRows.Kind.GALLERY -> R.drawable.agentact_ic_image
            ActivityRows.Kind.HEALTH -> R.drawable.agentact_ic_heart
            ActivityRows.Kind.GUIDE -> R.drawable.agentact_ic_book
            ActivityRows.Kind.LOG -> R.drawable.agentact_ic_list
            ActivityRows.Kind.PAIR -> R.drawable.agentact_ic_key
            ActivityRows.Kind.NOTE -> R.drawable.agentact_ic_note
            ActivityRows.Kind.SPEAKER -> R.drawable.agentact_ic_speaker
            ActivityRows.Kind.LIGHT -> R.drawable.agentact_ic_bolt
            ActivityRows.Kind.FEEDBACK -> R.drawable.agentact_ic_bug
            ActivityRows.Kind.OTHER -> R.drawable.agentact_ic_api
        }

        private val DIFF = object : DiffUtil.ItemCallback<LogEntry>() {
            override fun areItemsTheSame(a: LogEntry, b: LogEntry) = a.id == b.id
            override fun areContentsTheSame(a: LogEntry, b: LogEntry) = a == b
        }
    }
}
