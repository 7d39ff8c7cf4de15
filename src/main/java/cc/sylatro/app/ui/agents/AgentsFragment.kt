/*
 * The Agents tab lists the stored agents in a RecyclerView, with a per-agent pause button, a
 * switch that pauses all agents, a switch for external calls, a banner naming what Max is still
 * missing, and a status list of external tools. Most redraws go through refresh(): it draws the
 * controls, the banner and the tools at once, shows agent rows with the counts already known, then
 * recounts today's requests on the IO dispatcher and submits the rows again. Refresh is triggered
 * by agent store changes (debounced by 500 ms), by settings changes (listened to from onStart to
 * onStop), by new log entries, by a 30-second timer, and by listener state emissions, which only
 * redraw the controls and the adapter status. Each adapter row combines its Row with one shared
 * Status to choose its second line, its colour and its dot. The binding exists only between
 * onCreateView and onDestroyView, so deferred work checks _binding before it touches any view.
 */
package cc.sylatro.app.ui.agents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.core.Agent
import cc.sylatro.app.databinding.AgentsRowBinding
import cc.sylatro.app.databinding.AgentsToolRowBinding
import cc.sylatro.app.databinding.FragmentAgentsBinding
import cc.sylatro.app.feedback.FeedbackUploader
import cc.sylatro.app.judgment.OwnKeys
import cc.sylatro.app.outbound.OutboundQuery
import cc.sylatro.app.power.PowerAccess
import cc.sylatro.app.relay.RelayStore
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.modelText
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.feedback.handleFeedbackMenu
import cc.sylatro.app.ui.home.ListenerCard
import cc.sylatro.app.ui.home.UiActions
import cc.sylatro.app.ui.power.PowersFragment
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Agents tab: the agent list, the pause switches and the external tools. */
class AgentsFragment : Fragment() {

    /**
     * Holds the binding only while the view exists, and onDestroyView clears it. Posted runnables
     * and coroutines test it for null before drawing, because they can outlive the view.
     */
    private var _binding: FragmentAgentsBinding? = null
    /**
     * Throws if read while _binding is null, so any code that can run after the view is gone
     * checks _binding first.
     */
    private val b get() = _binding!!
    /**
     * Assigned in onViewCreated. refresh() sets adapter.status, so refresh must not run before
     * this assignment.
     */
    private lateinit var adapter: Adapter
    /**
     * Evaluated on every access. requireActivity throws if the fragment is not attached.
     */
    private val app get() = requireActivity().application as BridgeApp

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAgentsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Pads the toolbar by the status bar height so its content sits below the status bar. The
        // insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(b.toolbar) { v, ins ->
            val top = ins.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.updatePadding(top = top)
            ins
        }

        b.toolbar.inflateMenu(R.menu.feedback_overflow)
        // Passes "Agents" as the screen label to the shared feedback menu handler.
        b.toolbar.setOnMenuItemClickListener { handleFeedbackMenu(it, "Agents") }

        // A row tap opens the agent detail destination with the agent's id under "agentId". The
        // row's pause button goes to togglePause.
        adapter = Adapter(
            onClick = { a -> findNavController().navigate(R.id.agentDetail, bundleOf("agentId" to a.id)) },
            onPause = { a -> togglePause(a) },
        )
        b.list.adapter = adapter

        // Shrink the FAB while scrolling down, extend it while scrolling up.
        b.scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, y, _, oldY ->
            val dy = y - oldY
            when {
                dy > 4 && b.fab.isExtended -> b.fab.shrink()
                dy < -4 && !b.fab.isExtended -> b.fab.extend()
            }
        })

        // Ask for the missing Max access, then redraw the banner.
        b.maxBannerEnable.setOnClickListener {
            // The callback redraws the banner once confirmMaximum calls back, so a newly granted
            // access hides its line.
            PowersFragment.confirmMaximum(this, null) { renderMaxBanner() }
        }
        b.fab.setOnClickListener { addAgent() }
        b.emptyAdd.setOnClickListener { addAgent() }

        b.pauseAgents.title.setText(R.string.agents_pause_all)
        b.pauseAgents.root.setOnClickListener {
            // Flips the global listener pause based on its current state. refresh() then redraws
            // the switch text and every row's stopper.
            if (ListenerCard.isPaused(app)) ListenerCard.resume(app) else ListenerCard.pause(app)
            refresh()
        }
        UiActions.asSwitch(b.pauseAgents.root) { ListenerCard.isPaused(app) }

        // The external calls pause lives under Agents, next to the agent pause it mirrors.
        b.pauseExternal.title.setText(R.string.agents_pause_external)
        // The switch reads as on when external calls are allowed, so it is given the inverse of
        // the setting.
        UiActions.asSwitch(b.pauseExternal.root) { !app.settings.externalCallsPaused }
        b.pauseExternal.root.setOnClickListener {
            // The old value is read before flipping so the log picks the string for the new state.
            // If now was false, calls become paused and the "on" log string is written.
            val now = app.settings.externalCallsPaused
            app.settings.externalCallsPaused = !now
            // Record the change in the activity log.
            app.log.system(
                "audit", "setting",
                getString(if (!now) R.string.agents_pause_external_on_log else R.string.agents_pause_external_off_log)
            )
            refresh()
        }

        // Added here and removed in onDestroyView, matching the view's lifetime, because
        // agentsChanged posts to the view.
        app.agents.addListener(agentsChanged)
        refresh()

        // repeatOnLifecycle cancels the three child jobs when the view stops and restarts them
        // when it starts, so nothing refreshes while the screen is off.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Refresh shortly after the latest log entry changes.
                    app.log.latestId.collectLatest {
                        // collectLatest cancels this delay when a newer id arrives, so a burst of
                        // log entries produces one refresh 500 ms after the last entry.
                        delay(500)
                        refresh()
                    }
                }
                // Refresh on a slow timer as well, so "active" downgrades to
                // "last seen Xm ago" even when the log stays quiet.
                launch {
                    while (true) {
                        kotlinx.coroutines.delay(30_000)
                        refresh()
                    }
                }
                launch {
                    // A listener emission redraws only the switches and the rows' shared status.
                    // This is cheaper than a full refresh, which also recounts requests.
                    app.listener.collect {
                        renderControls()
                        adapter.status = status()
                    }
                }
            }
        }
    }

    private fun addAgent() {
        // Caps the list at 16 agents. With 16 stored, a snackbar explains and the add screen is
        // not opened.
        if (app.agents.count >= 16) {
            Snackbar.make(b.root, R.string.agents_full, Snackbar.LENGTH_LONG).show()
            return
        }
        findNavController().navigate(R.id.addAgent)
    }

    private fun togglePause(a: Agent) {
        // The new value comes from the agent as bound in its row.
        val paused = !a.paused
        // A null result from update ends the call here, with no log entry, snackbar or refresh.
        if (app.agents.update(a.id) { it.copy(paused = paused) } == null) return
        app.log.system(
            "audit", "agent",
            getString(if (paused) R.string.agents_paused_log else R.string.agents_resumed_log, a.name)
        )
        Snackbar.make(
            b.root,
            getString(if (paused) R.string.agents_paused_snack else R.string.agents_resumed_snack, a.name),
            Snackbar.LENGTH_SHORT,
        ).show()
        // Redraws the rows so the pause icon and status line show the new state.
        refresh()
    }

    // Draws both pause switches from the settings and the listener state.
    private fun renderControls() {
        // Returns early when the view is gone.
        if (_binding == null) return
        val hasAgents = app.agents.count > 0
        val state = app.listener.value
        val paused = ListenerCard.isPaused(app)
        b.pauseAgents.root.isVisible = hasAgents
        b.pauseAgents.toggle.isChecked = paused
        // Cases are checked in order: a pause hides a bind error, and a bind error hides the
        // no-address case. The error text uses the listener's port when it is positive, otherwise
        // the configured port, so a port of 0 falls back to settings.port.
        b.pauseAgents.value.text = when {
            paused -> getString(R.string.agents_pause_all_on)
            state.bindError != null -> getString(
                R.string.agents_pause_all_error,
                state.port.takeIf { it > 0 } ?: app.settings.port
            )
            // A running listener that is bound to no address gets the Tailscale-down text.
            state.running && state.boundTo.isEmpty() -> getString(R.string.agents_pause_all_tailscale_down)
            else -> getString(R.string.agents_pause_all_off)
        }
        // The external calls switch shows calls as allowed, so it is the inverse of the setting.
        val extPaused = app.settings.externalCallsPaused
        b.pauseExternal.toggle.isChecked = !extPaused
        b.pauseExternal.value.text = getString(
            if (extPaused) R.string.agents_pause_external_on else R.string.agents_pause_external_off
        )
    }

    /** Settings changed; redraw on the main thread. */
    private val settingsChanged: () -> Unit = { view?.post { if (_binding != null) refresh() } }

    // Agent edits show up promptly; a rapid burst is coalesced into one refresh.
    private val refreshSoon = Runnable { if (_binding != null) refresh() }
    /**
     * Removing and then reposting the same runnable restarts the 500 ms wait on each change. Three
     * edits 100 ms apart lead to one refresh, 500 ms after the third. The lambda is a field, so
     * the same instance can be removed later.
     */
    private val agentsChanged: () -> Unit = {
        view?.let {
            it.removeCallbacks(refreshSoon)
            it.postDelayed(refreshSoon, 500)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the fragment is started. onStop removes it.
        app.settings.addListener(settingsChanged)
    }

    override fun onResume() {
        super.onResume()
        // The user may have just granted an access on the settings screen.
        renderMaxBanner()
    }

    /** Names the permissions and settings that Max is still missing. */
    private fun renderMaxBanner() {
        if (_binding == null) return
        // missingAccess reports a completeness flag plus lists of missing permissions and missing
        // settings.
        val missing = PowerAccess(app).missingAccess()
        // MaxControlBanner decides visibility from the completeness flag alone.
        b.maxBanner.isVisible = MaxControlBanner.visible(missing.complete)

        b.maxBannerHeading.text = getString(R.string.max_missing_heading)
        // Each list is joined with " · ". A newline is added only when both parts are present, and
        // the body stays empty when both lists are empty.
        b.maxBannerBody.text = buildString {
            if (missing.permissions.isNotEmpty()) {
                append(getString(R.string.max_missing_permissions, missing.permissions.joinToString(" · ")))
            }
            if (missing.settings.isNotEmpty()) {
                if (isNotEmpty()) append("\n")
                append(getString(R.string.max_missing_settings, missing.settings.joinToString(" · ")))
            }
        }
        b.maxBannerEnable.text = getString(R.string.max_missing_continue)
    }

    override fun onStop() {
        // Removed before super.onStop, mirroring how onStart adds it after super.onStart.
        app.settings.removeListener(settingsChanged)
        super.onStop()
    }

    // ----------------------------------------------------------- external tools

    /** The rows last shown, so known counts carry over while fresh ones load. */
    private var rows: List<Row> = emptyList()

    /** Whether all agents are paused, Tailscale is up, and external calls are paused. */
    private fun status() = Status(
        allPaused = ListenerCard.isPaused(app),
        tailscaleUp = app.listener.value.boundTo.isNotEmpty() ||
            BridgeService.tailscaleAddresses().isNotEmpty(),
        externalPaused = app.settings.externalCallsPaused,
    )

    /** Draws the external tools section now, and again once the last calls are read. */
    private fun renderTools() {
        // Draws at once with the cached lastCalls. The coroutine below may then draw again with
        // fresher data.
        drawTools()
        viewLifecycleOwner.lifecycleScope.launch {
            val last = withContext(Dispatchers.IO) {
                // Reads up to 1000 outbound records off the main thread. Any exception becomes an
                // empty map, so the section still draws.
                runCatching { ExternalTools.lastCalls(app.outbound.query(OutboundQuery(limit = 1000), true)) }
                    .getOrDefault(emptyMap())
            }
            // Redraws only if the view still exists and the map differs from the one already
            // drawn.
            if (_binding != null && last != lastCalls) { lastCalls = last; drawTools() }
        }
    }

    /**
     * Kept across refreshes. It is empty until the first read finishes, so the first draw shows
     * the never-called text for every tool that is not missing.
     */
    private var lastCalls: Map<ExternalTools.Id, ExternalTools.LastCall> = emptyMap()

    private fun drawTools() {
        if (_binding == null) return
        val ctx = requireContext()
        // If OwnKeys cannot be built, keys is null and keyLabels returns an empty list.
        val keys = runCatching { OwnKeys(app) }.getOrNull()
        val configured = FeedbackUploader.configured
        // The fixed order of this list decides each tool's child position in b.tools.
        val defs = listOf(
            ToolEntry(
                ExternalTools.Id.JEV,
                R.string.tools_jev, R.string.tools_jev_detail,
                ExternalTools.Facts(configured, ownKeys = keyLabels(keys, "typesafe", "openrouter")),
                R.drawable.tool_logo_jev,
            ),
            ToolEntry(
                ExternalTools.Id.CLEF,
                R.string.tools_clef, R.string.tools_clef_detail,
                ExternalTools.Facts(configured, ownKeys = keyLabels(keys, "cloudflare", "openrouter")),
                R.drawable.tool_logo_clef,
            ),
            ToolEntry(
                ExternalTools.Id.REPORTS,
                R.string.tools_reports, R.string.tools_reports_detail,
                ExternalTools.Facts(configured, app.settings.feedbackUpload),
            ),
            ToolEntry(
                ExternalTools.Id.RELAY,
                R.string.tools_relay, R.string.tools_relay_detail,
                // A built-in relay address counts as configured.
                ExternalTools.Facts(
                    "https://relay.example".isNotEmpty() || RelayStore(app).enabled,
                    RelayStore(app).enabled,
                ),
            ),
            ToolEntry(
                ExternalTools.Id.WATCH,
                R.string.tools_watch, R.string.tools_watch_detail,
                ExternalTools.Facts(configured, app.remoteView.enabled),
            ),
            ToolEntry(
                ExternalTools.Id.UPDATES,
                R.string.tools_updates, R.string.tools_updates_detail,
                ExternalTools.Facts(true),
            ),
        )
        // One pause setting feeds the state of every tool.
        val paused = app.settings.externalCallsPaused
        val list = b.tools
        // Trims surplus children from the end, then reuses existing rows by index and inflates
        // (attached) only the missing ones, so repeated draws never add duplicate rows.
        while (list.childCount > defs.size) list.removeViewAt(list.childCount - 1)
        defs.forEachIndexed { i, t ->
            val v = list.getChildAt(i)?.let { AgentsToolRowBinding.bind(it) }
                ?: AgentsToolRowBinding.inflate(layoutInflater, list, true)
            // ExternalTools.state derives the row's state from the tool id, its facts and the
            // pause setting.
            val state = ExternalTools.state(t.id, t.facts, paused)
            v.name.setText(t.name)
            // A logo of 0, the ToolEntry default, hides the image view.
            v.logo.isVisible = t.logo != 0
            if (t.logo != 0) v.logo.setImageResource(t.logo)
            v.state.setText(when (state) {
                ExternalTools.State.READY -> R.string.tools_state_ready
                ExternalTools.State.ON -> R.string.tools_state_on
                ExternalTools.State.OFF -> R.string.tools_state_off
                ExternalTools.State.PAUSED -> R.string.tools_state_paused
                ExternalTools.State.MISSING -> R.string.tools_state_missing
            })
            // READY and ON share the primary colour, PAUSED uses the error colour, and OFF and
            // MISSING fall back to the variant colour. The dot below follows the same grouping.
            val stateColor = when (state) {
                ExternalTools.State.READY,
                ExternalTools.State.ON -> com.google.android.material.R.attr.colorPrimary
                ExternalTools.State.PAUSED -> com.google.android.material.R.attr.colorError
                else -> com.google.android.material.R.attr.colorOnSurfaceVariant
            }
            v.state.setTextColor(ctx.themeColor(stateColor))
            v.dot.setBackgroundResource(when (state) {
                ExternalTools.State.READY,
                ExternalTools.State.ON -> R.drawable.agents_dot_active
                ExternalTools.State.PAUSED -> R.drawable.agents_dot_paused
                else -> R.drawable.agents_dot_idle
            })
            // The detail line: what the tool does, the user's own keys, and the last call.
            val last = lastCalls[t.id]
            val parts = mutableListOf(getString(t.detail))
            // Adds the own-keys part only when at least one label exists.
            if (t.facts.ownKeys.firstOrNull() != null) {
                parts += getString(R.string.tools_own_key, t.facts.ownKeys.joinToString(", "))
            }
            // A MISSING tool shows no last-call part. Otherwise the part reads never called, last
            // call, or last failed, with its age.
            if (state != ExternalTools.State.MISSING) {
                parts += when {
                    last == null -> getString(R.string.tools_never)
                    last.ok -> getString(R.string.tools_last_call, Fmt.ago(last.at))
                    else -> getString(R.string.tools_last_failed, Fmt.ago(last.at))
                }
            }
            v.detail.text = parts.joinToString(" · ")
            // Screen readers get the name, the state and the detail in a single announcement.
            v.root.contentDescription = "${v.name.text}, ${v.state.text}. ${v.detail.text}"
        }
    }

    /**
     * name and detail are string resource ids and logo is a drawable id, where 0 means none.
     */
    private data class ToolEntry(
        val id: ExternalTools.Id,
        val name: Int,
        val detail: Int,
        val facts: ExternalTools.Facts,
        val logo: Int = 0,
    )

    /** Labels of the given key providers for which the user has stored a key of their own. */
    private fun keyLabels(keys: OwnKeys?, vararg ids: String): List<String> =
        ids.filter { keys != null && keys.has(it) }.mapNotNull { id ->
            OwnKeys.PROVIDERS.firstOrNull { it.id == id }?.let { getString(it.label) }
        }

    /**
     * Counting log lines is the expensive part, so it happens off the main thread.
     */
    private fun refresh() {
        // Synchronous drawing comes first. Only the request counting below is deferred.
        renderControls()
        renderMaxBanner()
        renderTools()
        adapter.status = status()
        val agents = app.agents.all()

        // Reuse the counts we already have while the new ones arrive, so rows do not
        // flash to zero mid-update.
        val prior = rows.associate { it.agent.id to it.today }
        show(agents.map { Row(it, prior[it.id] ?: 0, System.currentTimeMillis()) })

        // Runs on the view lifecycle scope, so it is cancelled with the view. _binding is still
        // checked before showing.
        viewLifecycleOwner.lifecycleScope.launch {
            val fresh = withContext(Dispatchers.IO) {
                // Recounts the same agents list captured above, so the fresh rows match the ones
                // just shown.
                agents.map { Row(it, AgentStats.requestsToday(app.log, it.id), System.currentTimeMillis()) }
            }
            if (_binding != null) show(fresh)
        }
    }

    private fun show(list: List<Row>) {
        // Rows are stored before submitting, so the next refresh carries these counts over.
        rows = list
        adapter.submitList(list)
        val empty = list.isEmpty()
        b.empty.isVisible = empty
        b.list.isVisible = !empty
        // The FAB is hidden when the list is empty because the empty view has its own add button.
        if (empty) b.fab.hide() else b.fab.show()
    }

    override fun onDestroyView() {
        // Runs before super and before the binding is cleared, while view is still non-null, so
        // the pending debounced refresh can still be removed from it.
        app.agents.removeListener(agentsChanged)
        view?.removeCallbacks(refreshSoon)
        super.onDestroyView()
        _binding = null
    }

    /**
     * The inputs shared by every row's status line.
     */
    data class Status(val allPaused: Boolean, val tailscaleUp: Boolean, val externalPaused: Boolean)

    /** One list row: the agent, today's request count, and the time it was drawn. */
    data class Row(val agent: Agent, val today: Int, val now: Long)

    /** Agent rows. The status can change without the list changing, so setting it redraws every row. */
    class Adapter(
        private val onClick: (Agent) -> Unit,
        private val onPause: (Agent) -> Unit,
    ) : ListAdapter<Row, Adapter.Holder>(DIFF) {

        /**
         * The default has tailscaleUp true, so no network stopper shows before the first real
         * status arrives.
         */
        var status: Status = Status(allPaused = false, tailscaleUp = true, externalPaused = false)
            set(v) {
                // Skips identical values so rows are not all rebound, since both refresh and the
                // listener collector assign this often.
                if (v == field) return
                field = v
                // Every row's status line may have changed, so redraw them all.
                notifyItemRangeChanged(0, itemCount)
            }

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): Holder =
            Holder(AgentsRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(h: Holder, pos: Int) {
            val row = getItem(pos)
            val a = row.agent
            val st = status
            val ctx = h.b.root.context
            h.b.avatar.setAgent(a.name)
            h.b.avatar.alpha = if (a.paused) 0.5f else 1f
            h.b.name.text = a.name

            // For a relay agent, finds the relay store entry whose "id" matches and reads its
            // "mode". The mode is null when there is no entry.
            val relayMode = if (a.connection == cc.sylatro.app.core.Connection.RELAY) {
                ((ctx.applicationContext as BridgeApp).let { app ->
                    RelayStore(app).agents().firstOrNull { it.optString("id") == a.id }?.optString("mode")
                })
            } else null
            h.b.connection.text = if (a.connection == cc.sylatro.app.core.Connection.RELAY) {
                // "connector" and "sealed" each get their own label. Any other mode, or none,
                // shows the setup-required text.
                val r = if (relayMode == "connector")
                    R.string.relay_connector_disclosure
                else if (relayMode == "sealed")
                    R.string.relay_sealed_label
                else
                    R.string.relay_setup_required
                ctx.getString(r)
            } else a.modelText(ctx)

            // An agent with both flags gets the combined badge instead of either single one.
            val dev = when {
                a.fixer && a.superPowers -> ctx.getString(R.string.agents_badge_both)
                a.superPowers -> ctx.getString(R.string.agents_badge_super)
                a.fixer -> ctx.getString(R.string.agents_badge_fixer)
                else -> null
            }
            h.b.developer.isVisible = dev != null
            h.b.developer.text = dev

            // Both checks use row.now, the time the row was built, so every row in one refresh is
            // judged against the same time.
            val active = AgentStats.isActive(a, row.now)
            val cooling = AgentStats.waitingForNewPrompt(a, row.now)

            // Explain the first stopper: the agent's own pause, then everyone's, then external calls, then the network.
            val stopped = when {
                a.paused -> ctx.getString(R.string.agents_status_paused)
                st.allPaused && a.connection != cc.sylatro.app.core.Connection.RELAY -> ctx.getString(R.string.agents_status_all_paused)
                a.connection == cc.sylatro.app.core.Connection.RELAY && st.externalPaused -> ctx.getString(R.string.agents_status_relay_paused)
                a.connection != cc.sylatro.app.core.Connection.RELAY &&
                    a.connection == cc.sylatro.app.core.Connection.DIRECT && !st.tailscaleUp -> ctx.getString(R.string.agents_status_tailscale_off)
                else -> null
            }

            // How the agent connects.
            val transport = when (a.connection) {
                cc.sylatro.app.core.Connection.RELAY -> R.string.agents_status_relay
                cc.sylatro.app.core.Connection.USERSPACE -> R.string.agents_status_userspace
                cc.sylatro.app.core.Connection.DIRECT -> R.string.agents_status_tailscale
            }
            // Waiting for a new prompt wins over active. A last-seen age is shown only when
            // lastUsedAt is positive.
            val state = when {
                cooling -> ctx.getString(R.string.agents_status_rotated)
                active -> ctx.getString(R.string.agents_status_active)
                a.lastUsedAt > 0 -> ctx.getString(R.string.agents_status_seen, Fmt.ago(a.lastUsedAt, row.now))
                else -> ctx.getString(R.string.agents_status_never)
            }
            // A count of 0 is left out of the line.
            val today = row.today.takeIf { it > 0 }?.let {
                ctx.getString(R.string.agents_status_today, it)
            }

            // A stopper takes the transport's place. listOfNotNull drops a missing today part
            // before joining with " · ".
            val first = stopped ?: ctx.getString(transport)
            h.b.line2.text = listOfNotNull(first, state, today).joinToString(" · ")
            // Colour priority is a stopper (error), then waiting for a new prompt (secondary),
            // then the default variant colour.
            h.b.line2.setTextColor(ctx.themeColor(
                if (stopped != null) com.google.android.material.R.attr.colorError
                else if (cooling) com.google.android.material.R.attr.colorSecondary
                else com.google.android.material.R.attr.colorOnSurfaceVariant,
            ))

            h.b.dot.setBackgroundResource(when {
                stopped != null -> R.drawable.agents_dot_paused
                active -> R.drawable.agents_dot_active
                else -> R.drawable.agents_dot_idle
            })

            h.b.pause.setIconResource(if (a.paused) R.drawable.agents_ic_resume else R.drawable.agents_ic_pause)
            h.b.pause.contentDescription = ctx.getString(
                if (a.paused) R.string.agents_resume_one else R.string.agents_pause_one, a.name)
            // The listener captures the agent as bound now. A later rebind replaces it with the
            // current agent.
            h.b.pause.setOnClickListener { onPause(a) }

            // Screen readers hear the powers badge as part of the row description.
            val powers = dev?.let { ctx.getString(R.string.agents_card_desc_powers, it) }.orEmpty()
            // The powers text is appended right after the joined parts. It is empty when the agent
            // has no badge.
            h.b.info.contentDescription = listOf<CharSequence>(a.name, h.b.connection.text, h.b.line2.text)
                .joinToString(", ") + powers
            h.b.root.contentDescription = h.b.info.contentDescription
            h.b.root.setOnClickListener { onClick(a) }
        }

        class Holder(val b: AgentsRowBinding) : RecyclerView.ViewHolder(b.root)

        companion object {
            val DIFF = object : DiffUtil.ItemCallback<Row>() {
                // Rows are the same item when their agent ids match, so an edited agent updates in
                // place.
                override fun areItemsTheSame(o: Row, n: Row) = o.agent.id == n.agent.id
                // `now` changes on every refresh, so it is compared in 30-second buckets
                // rather than exactly; otherwise the whole list would rebind every tick.
                override fun areContentsTheSame(o: Row, n: Row) =
                    o.agent == n.agent && o.today == n.today && o.now / 30_000 == n.now / 30_000
            }
        }
    }
}
