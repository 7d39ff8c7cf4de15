package cc.sylatro.app.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.core.Agent
import cc.sylatro.app.databinding.HomeAgentRowBinding
import cc.sylatro.app.databinding.HomeSwitchCardBinding
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.ui.common.ActivityRows
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.dp
import com.google.android.material.button.MaterialButton
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What the home screen shows below its banners, built into `sceneFrame`: the listener card with
 * today's tally, the tour card slot, the agents with what each last did, the running applets and
 * the quick switches. [open] navigates to a named place ("agent:<id>", "add_agent", "agents",
 * "dog", "tour", "activity"); [setPaused] pauses or resumes the listener.
 */
internal class HomeScene(
    private val app: BridgeApp,
    frame: FrameLayout,
    private val open: (String) -> Unit,
    private val setPaused: (Boolean) -> Unit,
    private val toggle: (cc.sylatro.app.capability.Capability) -> Unit,
) {
    private val ctx = frame.context
    private val inflater = LayoutInflater.from(ctx)
    private val column = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        val pad = dp(ctx, 16)
        setPadding(pad, dp(ctx, 8), pad, dp(ctx, 24))
    }
    private val listener = ListenerCard(column, setPaused)

    /** Where the fragment puts the tour card. */
    val tourSlot = FrameLayout(ctx)
    private val agentsHeader = header(R.string.home_agents)
    private val agentRows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val applets = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val switchesHeader = header(R.string.home_quick_switches)
    private val switches = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /** The last line each agent's activity gave, by agent id. */
    private var lastLines: Map<String, String> = emptyMap()

    init {
        column.addView(listener.root)
        column.addView(tourSlot, params(top = 8))
        column.addView(agentsHeader, params(top = 20))
        column.addView(agentRows)
        column.addView(applets, params(top = 12))
        column.addView(switchesHeader, params(top = 20))
        column.addView(switches)
        // sceneFrame sits in the screen's scrolling column.
        frame.removeAllViews()
        frame.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        frame.contentDescription = ctx.getString(R.string.home_scene_cd)
    }

    /** Rebuilds everything from the app's current state. */
    fun refresh() {
        listener.bind(app)
        renderAgents()
        renderApplets()
        renderSwitches()
    }

    /** The parts that change with time alone: the uptime and how long ago agents were active. */
    fun refreshStatus() {
        listener.bindUptime(app)
        renderAgents()
    }

    /** Reads the log again for today's tally and each agent's latest line. */
    suspend fun pollLog() {
        val since = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val entries = withContext(Dispatchers.IO) {
            runCatching { app.log.query(LogQuery(kinds = listOf("request"), sinceTs = since, limit = 2000)) }
                .getOrDefault(emptyList())
        }
        renderToday(entries)
        val lines = LinkedHashMap<String, String>()
        // Newest first: the first line per agent is its latest.
        for (e in entries) {
            val id = e.agentId ?: continue
            if (id !in lines) ActivityRows.homeLine(e)?.let { lines[id] = it }
        }
        lastLines = lines
        renderAgents()
    }

    private fun renderToday(entries: List<LogEntry>) {
        val ok = entries.filter { !it.isError }
        listener.bindToday(
            requests = entries.size,
            errors = entries.count { it.isError },
            photos = ok.count { ActivityRows.kind(it) == ActivityRows.Kind.CAMERA || ActivityRows.kind(it) == ActivityRows.Kind.SCREEN },
            clips = ok.count { ActivityRows.kind(it) == ActivityRows.Kind.MIC },
        )
    }

    private fun renderAgents() {
        val agents = app.agents.all()
        agentRows.removeAllViews()
        if (agents.isEmpty()) {
            agentRows.addView(TextView(ctx).apply { setText(R.string.home_no_agents) }, params(top = 4))
            agentRows.addView(MaterialButton(ctx).apply {
                setText(R.string.home_add_agent)
                setOnClickListener { open("add_agent") }
            }, ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return
        }
        val now = System.currentTimeMillis()
        for (a in agents.sortedByDescending { it.lastUsedAt }) agentRows.addView(agentRow(a, now).root)
        if (agents.size > 1) agentRows.addView(MaterialButton(ctx, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            setText(R.string.home_see_all)
            setOnClickListener { open("agents") }
        }, ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun agentRow(a: Agent, now: Long): HomeAgentRowBinding {
        val row = HomeAgentRowBinding.inflate(inflater, agentRows, false)
        row.avatar.setAgent(a.name)
        row.name.text = a.name
        // Active: a request within the last two minutes.
        val active = !a.paused && a.lastUsedAt > 0 && now - a.lastUsedAt < ACTIVE_MS
        val state = when {
            a.lastUsedAt <= 0 -> ctx.getString(R.string.home_agent_not_used)
            active -> ctx.getString(R.string.home_agent_active)
            else -> ctx.getString(R.string.home_agent_ago, Fmt.ago(a.lastUsedAt, now))
        }
        row.endpoint.text = listOfNotNull(lastLines[a.id], state).joinToString(" \u00B7 ")
        row.dot.setBackgroundResource(if (active) R.drawable.home_dot_active else R.drawable.home_dot_idle)
        row.root.contentDescription = "${a.name}, ${row.endpoint.text}"
        row.root.setOnClickListener { open("agent:${a.id}") }
        return row
    }

    private fun renderApplets() {
        applets.removeAllViews()
        val dog = app.dog.state.value
        if (dog.running) {
            applets.addView(TextView(ctx).apply {
                text = "${ctx.getString(R.string.dog_title)} \u00B7 ${ctx.getString(R.string.home_status_running)}"
                setOnClickListener { open("dog") }
            })
        }
        if (applets.childCount == 0) applets.addView(TextView(ctx).apply { setText(R.string.home_status_no_applets) })
    }

    private fun renderSwitches() {
        switches.removeAllViews()
        val caps = app.registry.switchable()
        switchesHeader.isVisible = caps.isNotEmpty()
        for (cap in caps) {
            val card = HomeSwitchCardBinding.inflate(inflater, switches, false)
            card.label.text = cap.title
            card.toggle.isChecked = cap.enabled
            card.toggle.isClickable = false
            card.root.contentDescription = cap.title
            UiActions.asSwitch(card.root) { cap.enabled }
            card.root.setOnClickListener { toggle(cap) }
            switches.addView(card.root)
        }
    }

    private fun header(text: Int) = TextView(ctx).apply {
        setText(text)
        setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleSmall)
    }

    private fun params(top: Int = 0) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(ctx, top) }

    companion object {
        const val ACTIVE_MS = 2 * 60 * 1000L
    }
}
