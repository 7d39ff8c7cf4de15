/*
 * Shows the log in a paged RecyclerView with a debounced search field, filter chips, a day-header
 * decoration and a Live mode that prepends newer entries as they arrive. All filter fields feed
 * baseQuery, which reload, loadMore, checkNew and export each copy and extend with their own
 * limit, cursor or sinceId. reload bumps generation, and async results carry the generation they
 * started under so that stale pages can be dropped. The binding exists only between onCreateView
 * and onDestroyView, so coroutine code checks binding or adapter for null after each suspension.
 * Filter fields are written to the saved-state Bundle and read back in onCreate.
 */
package cc.sylatro.app.ui.activity

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.FragmentActivityBinding
import cc.sylatro.app.feedback.ReportKind
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.LogRowAdapter
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.feedback.handleFeedbackMenu
import cc.sylatro.app.ui.feedback.openReport
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Activity screen: a searchable, filterable, live log. The same screen has two faces:
 * the normal log, and Diagnostics, which shows Sylatro's own log with a level filter.
 */
class ActivityFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; code that resumes after a suspension
     * reads binding? rather than ui.
     */
    internal var binding: FragmentActivityBinding? = null
    /**
     * Throws if called while the view is gone, so it is used only on paths where the view is known
     * to exist.
     */
    internal val ui get() = binding!!

    /**
     * Assumes the hosting activity's application is a BridgeApp; any other application class
     * throws ClassCastException here.
     */
    internal val app: BridgeApp get() = requireActivity().application as BridgeApp

    /**
     * Nulled in onDestroyView; reload, loadMore and checkNew return early when it is null, which
     * stops them from running without a view.
     */
    private var adapter: LogRowAdapter? = null
    private var decoration: DayHeaderDecoration? = null
    /**
     * Shared with the page-loading helpers, which toggle its spinner row.
     */
    internal var footer: LoadingFooter? = null

    /** Bumped on every full reload; results from an older generation are dropped. */
    internal var generation = 0
    /**
     * Only the full-reload job is kept, so a new reload cancels the previous one; loadMore jobs
     * are not tracked here.
     */
    private var loadJob: Job? = null
    /**
     * The pending debounced search; cancelled by each keystroke and by clearFilters.
     */
    private var searchJob: Job? = null
    /**
     * The Live icon's alpha animator; at most one runs because updatePulse cancels the previous
     * one first.
     */
    private var pulse: ValueAnimator? = null
    /**
     * loadMore returns while this is true; reload sets it so that no page request starts during a
     * full reload.
     */
    internal var loadingMore = false
    /**
     * Cleared by reload; loadMore needs it true before asking for another page.
     */
    internal var hasMore = false

    // Filter state - mirrors chips and arguments, survives rotation.
    internal var q = ""
    /**
     * null means every agent; the empty string selects the Sylatro system entry, as agentLabel and
     * showAgentMenu both treat it.
     */
    private var agentFilter: String? = null
    /**
     * Holds TypeOption keys such as "agents", not log kinds; baseQuery expands each key into its
     * kinds.
     */
    private val types = mutableSetOf<String>()
    private var errorsOnly = false
    private var diagnostics = false
    /**
     * null or one of the non-null keys in LEVELS; only read in diagnostics mode.
     */
    private var minLevel: String? = null
    internal var live = LIVE_DEFAULT

    // Live polling
    internal var topId = 0L
    /**
     * checkNew does nothing until this is true; reload clears it, so live pulls wait until a fresh
     * first page is in place.
     */
    internal var loaded = false
    /**
     * Allows one live pull at a time; a call that arrives while busy sets liveAgain instead, and
     * the running pull starts one follow-up when it ends.
     */
    private var liveBusy = false
    private var liveAgain = false
    /**
     * Time of the last accessibility announcement, used to limit announcements to one per
     * ANNOUNCE_EVERY_MS.
     */
    private var lastAnnounce = 0L
    /**
     * Count of rows added above the visible area since the pill was last hidden.
     */
    private var pendingNew = 0
    private var rendering = false // keeps chip listeners quiet while renderChips sets their state

    /** The filter set captured when an export starts. */
    private var exportQuery: LogQuery? = null

    // ---- Lifecycle -----------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation the saved filters win, so the agentId argument applies only on first
        // creation and cannot undo a filter the user changed.
        if (savedInstanceState != null) {
            q = savedInstanceState.getString(K_Q, "")
            agentFilter = savedInstanceState.getString(K_AGENT)
            // Cleared before adding so that the restored set replaces the current contents rather
            // than merging with them.
            types.clear()
            savedInstanceState.getStringArray(K_TYPES)?.let { types.addAll(it) }
            errorsOnly = savedInstanceState.getBoolean(K_ERRORS)
            diagnostics = savedInstanceState.getBoolean(K_DIAG)
            minLevel = savedInstanceState.getString(K_LEVEL)
            // A missing key falls back to LIVE_DEFAULT.
            live = savedInstanceState.getBoolean(K_LIVE, LIVE_DEFAULT)
        } else {
            // On first creation only, an "agentId" argument preselects the agent filter.
            arguments?.getString("agentId")?.let { agentFilter = it }
        }
    }

    /**
     * q is saved untrimmed and the type set as an array; baseQuery trims q later.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString(K_Q, q)
        out.putString(K_AGENT, agentFilter)
        // The set becomes an array here and is turned back into a set in onCreate.
        out.putStringArray(K_TYPES, types.toTypedArray())
        out.putBoolean(K_ERRORS, errorsOnly)
        out.putBoolean(K_DIAG, diagnostics)
        out.putString(K_LEVEL, minLevel)
        out.putBoolean(K_LIVE, live)
    }

    companion object {
        private const val K_Q = "q"
        private const val K_AGENT = "agent"
        private const val K_TYPES = "types"
        private const val K_ERRORS = "errors"
        private const val K_DIAG = "diag"
        private const val K_LEVEL = "level"
        private const val K_LIVE = "live"
        /**
         * Page size for loadMore.
         */
        private const val PAGE = 100
        /**
         * With 100 rows in the adapter, paging starts once the last visible position reaches 80.
         */
        private const val LOAD_AHEAD = 20
        /**
         * Typing must pause this long before q changes and the list reloads.
         */
        private const val SEARCH_DEBOUNCE_MS = 300L
        /**
         * At most one "new entries" announcement per this interval.
         */
        private const val ANNOUNCE_EVERY_MS = 5_000L
        /** Whether the Live chip starts on. */
        const val LIVE_DEFAULT = true

        /** Type chips are groups of log kinds. */
        private val TYPES = listOf(
            TypeOption("requests", R.string.activity_type_requests, listOf("request")),
            TypeOption("settings", R.string.activity_type_settings, listOf("setting")),
            TypeOption("agents", R.string.activity_type_agents, listOf("agent", "pairing")),
            TypeOption("diagnostics", R.string.activity_type_diagnostics, listOf("service", "crash")),
            TypeOption("notes", R.string.activity_type_notes, listOf("note")),
        )
        /** Level chips are diagnostics-mode only; null means "All". */
        private val LEVELS = listOf<Pair<String?, Int>>(
            null to R.string.activity_level_all,
            "info" to R.string.activity_level_info,
            "warn" to R.string.activity_level_warn,
            "error" to R.string.activity_level_error,
        )
    }

    /**
     * key is what the types set and the Bundle hold; label is the chip and dialog text; kinds are
     * sent to the query.
     */
    private class TypeOption(val key: String, val label: Int, val kinds: List<String>)

    // ---- Views ---------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        /**
         * Inflated without attaching, because the fragment manager adds the returned root itself.
         */
        binding = FragmentActivityBinding.inflate(inflater, container, false)
        return ui.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The status-bar inset becomes toolbar top padding; the insets are returned unconsumed so
        // that the list also receives them.
        ViewCompat.setOnApplyWindowInsetsListener(ui.toolbar) { v, insets ->
            v.updatePadding(top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            insets
        }
        ui.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        val navBar = WindowInsetsCompat.Type.navigationBars()
        // Captured once so repeated inset passes add to the layout's own padding rather than
        // stacking on top of it.
        val basePad = ui.list.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(ui.list) { v, insets ->
            v.updatePadding(bottom = basePad + insets.getInsets(navBar).bottom)
            insets
        }

        // Known ids are handled here and return true; every other id goes to handleFeedbackMenu,
        // whose result says whether it was consumed.
        ui.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.activity_export -> ExportSheet().show(childFragmentManager, "export")
                R.id.activity_clear -> confirmClear()
                R.id.activity_diagnostics -> setDiagnostics(true)
                R.id.activity_back -> setDiagnostics(false)
                else -> return@setOnMenuItemClickListener handleFeedbackMenu(this, item, "Activity") { feedbackContext() }
            }
            true
        }
        ui.toolbar.inflateMenu(R.menu.feedback_overflow)

        // ---- List -------------------------------------------------------------------
        val ad = LogRowAdapter(app.agents) { entry ->
            if (childFragmentManager.findFragmentByTag("entry") == null) {
                // The tag check keeps a double tap from stacking two entry sheets.
                EntrySheet.newInstance(entry.id).show(childFragmentManager, "entry")
            }
        }.also { adapter = it }

        // The scroll listener below reuses this reference to read visible positions.
        val lm = LinearLayoutManager(requireContext())
        ui.list.layoutManager = lm
        val foot = LoadingFooter().also { footer = it }
        // The rows come first in the ConcatAdapter, so adapter positions match list positions and
        // the footer always sits last.
        ui.list.adapter = ConcatAdapter(ad, foot)
        // Shortens the insert animation to 150 ms.
        ui.list.itemAnimator?.addDuration = 150
        // The decoration looks up timestamps by position; getOrNull returns null for positions
        // outside the rows, such as the footer.
        decoration = DayHeaderDecoration(ui.list) { pos -> ad.currentList.getOrNull(pos)?.ts }
            .also { ui.list.addItemDecoration(it) }

        // TalkBack doesn't read the day-header decorations, so each attached row gets its day
        // prefixed to its content description.
        ui.list.addOnChildAttachStateChangeListener(object :
            RecyclerView.OnChildAttachStateChangeListener {
            // Runs the day-prefix fix each time a row view is attached.
            override fun onChildViewAttachedToWindow(view: View) = dayPrefix(view)
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        // Load the next page once the last visible row comes within LOAD_AHEAD of the end.
        ui.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // itemCount counts rows only, not the footer; loadMore ignores repeated calls
                // through its loadingMore and hasMore checks.
                if (lm.findLastVisibleItemPosition() >= ad.itemCount - LOAD_AHEAD) loadMore()
            }
        })

        // Tapping the pill clears its count and scrolls to the newest entry.
        ui.newPill.setOnClickListener {
            hidePill()
            ui.list.smoothScrollToPosition(0)
        }

        // ---- Filter bar -------------------------------------------------------------
        ui.search.setText(q)
        // Only afterTextChanged does work; the other two callbacks are no-ops.
        ui.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) = Unit
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString().orEmpty()
                // Each keystroke cancels the pending job, also one that undoes the last edit. q
                // changes and the list reloads only after SEARCH_DEBOUNCE_MS without typing.
                searchJob?.cancel()
                // Typing back to the current query cancels the pending reload and starts no new
                // one.
                if (text == q) return
                // Launched in the view's scope, so a pending search is cancelled when the view is
                // destroyed.
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(SEARCH_DEBOUNCE_MS)
                    q = text
                    reload()
                }
            }
        })

        ui.chipAgent.closeIconContentDescription = getString(R.string.activity_choose_agent)
        ui.chipType.closeIconContentDescription = getString(R.string.activity_choose_type)
        ui.chipLevel.closeIconContentDescription = getString(R.string.activity_choose_level)
        // renderChips first resets the checked state from the filters, undoing the toggle the
        // click itself made, and then the picker opens.
        ui.chipAgent.setOnClickListener { renderChips(); showAgentMenu() }
        ui.chipAgent.setOnCloseIconClickListener { showAgentMenu() }
        ui.chipType.setOnClickListener { renderChips(); showTypeDialog() }
        ui.chipType.setOnCloseIconClickListener { showTypeDialog() }
        ui.chipLevel.setOnClickListener { renderChips(); showLevelMenu() }
        ui.chipLevel.setOnCloseIconClickListener { showLevelMenu() }
        // The rendering guard ignores changes made by renderChips, so restoring chip state does
        // not start a reload.
        ui.chipErrors.setOnCheckedChangeListener { _, checked ->
            if (rendering) return@setOnCheckedChangeListener
            errorsOnly = checked
            reload()
        }
        // With the tint removed, the icon keeps its own colors and the pulse's alpha changes show.
        ui.chipLive.setChipIconTint(null)
        // Guarded for the same reason as the Errors chip.
        ui.chipLive.setOnCheckedChangeListener { _, checked ->
            if (rendering) return@setOnCheckedChangeListener
            live = checked
            updatePulse()
            ViewCompat.setStateDescription(
                ui.chipLive,
                getString(if (checked) R.string.activity_live_on else R.string.activity_live_off)
            )
            // Going live pulls whatever arrived while paused.
            if (checked) checkNew(app.log.latestId.value)
        }
        // Shown only in the no-match empty state.
        ui.clearFilters.setOnClickListener { clearFilters() }

        // Chips and toolbar reflect the restored state before the first load starts.
        renderChips()
        renderToolbar()
        reload()

        // New log writes drive the live updates and today's counts while the view is started.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return. updatePulse restarts the
            // animation that onStop cancelled. With Live off, nothing is pulled; turning the chip
            // on catches up from the latest id.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Runs inside repeatOnLifecycle's scope, so the loop is cancelled each time the
                // view drops below STARTED.
                OnViewCreatedLoop(this@ActivityFragment).run(this)
            }
        }
    }

    /**
     * The animator is dropped while stopped; updatePulse recreates it later.
     */
    override fun onStop() {
        super.onStop()
        pulse?.cancel()
        pulse = null
    }

    /**
     * Resets the live flags so a new view starts with no pull in flight; loaded = false makes
     * checkNew wait for the new view's first load.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        pulse?.cancel()
        pulse = null
        adapter = null
        decoration = null
        footer = null
        liveBusy = false
        liveAgain = false
        loaded = false
        // Nulled last, after everything that referred to the old view.
        binding = null
    }

    // ---- Query + loading -----------------------------------------------------------------

    /** The current filter set, search text included. */
    fun baseQuery(): LogQuery {
        // Trimmed, then blank becomes null and the text is capped at 200 chars; for example "  foo
        // " becomes "foo".
        val text = q.trim().takeIf { it.isNotEmpty() }?.take(200)
        // Diagnostics uses only channel, level and search; the agent, type and error filters are
        // ignored.
        if (diagnostics) {
            return LogQuery(
                channels = listOf("diagnostic"),
                minLevel = minLevel,
                q = text,
            )
        }
        val kinds = mutableListOf<String>()
        // first throws if a key is not in TYPES; {"agents", "notes"} expands to kinds [agent,
        // pairing, note].
        for (key in types) kinds += TYPES.first { it.key == key }.kinds
        // Only the diagnostics type reaches beyond the audit and agent categories.
        val presetCategories = if ("diagnostics" in types) emptyList() else listOf("audit", "agent")
        // No limit or cursor is set here; each caller copies the query with its own.
        return LogQuery(
            channels = presetCategories,
            agentIds = agentFilter?.let { listOf(it) },
            kinds = kinds,
            result = if (errorsOnly) "error" else null,
            q = text,
        )
    }

    internal fun reload() {
        // With no view there is no adapter, so nothing loads.
        val ad = adapter ?: return
        loadJob?.cancel()
        // Captured so reloadLogs can tell whether a newer reload has replaced it.
        val gen = ++generation
        hasMore = false
        // Blocks loadMore until the reload finishes.
        loadingMore = true
        // Pauses live pulls until the new first page is in.
        loaded = false
        pendingNew = 0
        hidePill()
        footer?.showing = false
        // The spinner shows while the first page loads.
        ui.loading.visibility = View.VISIBLE

        // Built before launch, so filter changes after this point do not alter this load.
        val query = baseQuery()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            reloadLogs(this@ActivityFragment, ad, query, gen)
        }
    }

    internal fun loadMore() {
        val ad = adapter ?: return
        if (loadingMore || !hasMore) return
        // Pages continue from the id of the last row; with an empty list there is nothing to page
        // from.
        val cursor = ad.currentList.lastOrNull()?.id ?: return
        loadingMore = true
        footer?.showing = true
        // The current generation is passed along with the page request.
        val gen = generation
        // Same filters, plus PAGE rows after the cursor.
        val query = baseQuery().copy(limit = PAGE, cursor = cursor)
        viewLifecycleOwner.lifecycleScope.launch {
            LoadMoreTask(gen, this@ActivityFragment, ad, query).run()
        }
    }

    /** Pulls entries newer than topId that match the current filters. */
    internal fun checkNew(latest: Long) {
        // Returns when there is no view.
        val ad = adapter ?: return
        // Does nothing before the first load completes, or when latest is not beyond what is
        // already covered.
        if (!loaded || latest <= topId) return
        // Busy: only a flag is set, and the running pull triggers one more when it ends.
        if (liveBusy) {
            liveAgain = true
            return
        }
        liveBusy = true
        val gen = generation
        // Captured so the result is dropped if topId changed while the query ran.
        val since = topId
        // Oldest first from since, capped at 500 rows.
        val query = baseQuery().copy(sinceId = since, limit = 500, ascending = true)
        viewLifecycleOwner.lifecycleScope.launch {
            var fetched: List<LogEntry>? = null
            // The finally block clears liveBusy even when the query throws or the coroutine is
            // cancelled; otherwise live pulls would stop for good.
            try {
                fetched = withContext(Dispatchers.IO) { CheckNewFreshQuery(this@ActivityFragment, query).run() }
            } finally {
                liveBusy = false
                if (liveAgain) {
                    liveAgain = false
                    // Posted, so the follow-up pull doesn't start from inside this one.
                    view?.post { if (live && binding != null) checkNew(app.log.latestId.value) }
                }
            }
            // Dropped after a reload, after the view is gone, or after another pull has moved
            // topId.
            if (gen != generation || binding == null || topId != since) return@launch
            val rows = fetched ?: return@launch
            // For example, 500 rows with ids 1001..1500 set topId to 1500 and schedule another
            // pull from there.
            if (rows.size >= 500) {
                // The fetch came back full: page forward from the newest id seen.
                topId = rows.last().id
                liveAgain = true
                // liveAgain is checked again inside the post, so a follow-up already taken by the
                // finally block is not repeated.
                view?.post { if (live && binding != null && liveAgain) { liveAgain = false; checkNew(app.log.latestId.value) } }
            } else {
                // Otherwise topId jumps to latest, e.g. latest 2000 with rows ending at 1990 gives
                // 2000, so ids the filter skipped are not asked for again.
                topId = maxOf(latest, rows.lastOrNull()?.id ?: 0L)
            }
            // Only rows newer than the one on top of the list.
            val fresh = rows.filter { it.id > ad.currentList.firstOrNull()?.id ?: 0L }
            // Nothing newer than the top row means the list is left untouched.
            if (fresh.isEmpty()) return@launch
            // Rows arrive oldest first; reversing them puts the newest on top to match the list
            // order.
            val asc = fresh.asReversed()
            val lm = ui.list.layoutManager as LinearLayoutManager
            // A position of 0 or -1 (no visible rows) counts as being at the top.
            val atTop = lm.findFirstVisibleItemPosition() <= 0

            // The callback runs once the diff is committed, when positions are final for the
            // decorations and the scroll.
            ad.submitList(asc + ad.currentList) {
                afterSubmit()
                if (atTop) binding?.list?.scrollToPosition(0)
            }
            // Any new row rules out the empty state.
            updateEmpty(false)
            // Away from the top the list stays put and the pill counts the new rows.
            if (!atTop) {
                // Counts build up across pulls until the pill is hidden.
                pendingNew += asc.size
                ui.newPill.text = resources.getQuantityString(
                    R.plurals.activity_new_entries, pendingNew, pendingNew,
                )
                ui.newPill.visibility = View.VISIBLE
            }
            val now = System.currentTimeMillis()
            // Rows keep arriving, but TalkBack hears at most one announcement per interval.
            if (now - lastAnnounce >= ANNOUNCE_EVERY_MS) {
                lastAnnounce = now
                ui.list.announceForAccessibility(
                    resources.getQuantityString(R.plurals.activity_new_entries, asc.size, asc.size)
                )
            }
        }
    }

    /** Day headers are view decorations, not rows, so the day goes into the first row's contentDescription. */
    private fun dayPrefix(v: View) {
        // Skips any row without a view, adapter, decoration, entry or description.
        val b = binding ?: return
        val ad = adapter ?: return
        val dayHeaders = decoration ?: return
        val pos = b.list.getChildAdapterPosition(v)
        val entry = ad.currentList.getOrNull(pos) ?: return
        // Rows without a description are left as they are.
        val desc = v.contentDescription?.toString() ?: return
        val prefix = Fmt.day(entry.ts) + ". "
        // The prefix is stripped first, so a row attached again does not get it twice; "Mon.
        // Request ok" becomes "Request ok" and then gets the prefix back only if it is first of
        // its day.
        val row = desc.removePrefix(prefix)
        v.contentDescription = if (dayHeaders.isFirstOfDay(pos)) prefix + row else row
    }

    /** After any list commit: decorations read positions, so re-measure them. */
    internal fun afterSubmit() {
        // Without invalidation the headers would keep the positions from before the commit.
        val list = binding?.list ?: return
        list.invalidateItemDecorations()
        // Only attached children need updating; others are handled when they attach.
        for (i in 0 until list.childCount) dayPrefix(list.getChildAt(i))
    }

    internal fun hidePill() {
        // Resets the count too, so the next pill starts from zero.
        pendingNew = 0
        binding?.newPill?.visibility = View.GONE
    }

    /** Empty state depends on whether filters are active. */
    internal fun updateEmpty(empty: Boolean) {
        // Does nothing without a view.
        val b = binding ?: return
        b.empty.visibility = if (empty) View.VISIBLE else View.GONE
        if (!empty) return
        // With filters on, the view offers Clear filters instead of the empty-log text.
        if (filtersActive()) {
            b.emptyTitle.setText(R.string.activity_nomatch_title)
            b.emptyBody.visibility = View.GONE
            b.clearFilters.visibility = View.VISIBLE
        } else {
            b.emptyTitle.setText(R.string.activity_empty_title)
            b.emptyBody.setText(R.string.activity_empty_body)
            b.emptyBody.visibility = View.VISIBLE
            b.clearFilters.visibility = View.GONE
        }
    }

    /**
     * Live never counts as a filter; in diagnostics mode only search and level count.
     */
    private fun filtersActive(): Boolean =
        if (diagnostics) q.isNotBlank() || minLevel != null
        else q.isNotBlank() || agentFilter != null || types.isNotEmpty() || errorsOnly

    /**
     * Leaves diagnostics mode and Live unchanged.
     */
    private fun clearFilters() {
        q = ""
        agentFilter = null
        types.clear()
        errorsOnly = false
        minLevel = null
        // Cancelling the pending search keeps it from bringing back the old text after the clear.
        searchJob?.cancel()
        // The watcher sees text equal to q and returns, so this does not start a second reload.
        ui.search.setText("")
        renderChips()
        reload()
    }

    // ---- Feedback context ----------------------------------------------------------------

    /** The filter summary a report carries. */
    private fun feedbackContext(): String {
        // Each active filter adds one readable part.
        val parts = mutableListOf<String>()
        if (diagnostics) {
            parts += getString(R.string.activity_subtitle_diagnostics)
            // Adds the level's label only when minLevel matches an entry in LEVELS.
            minLevel?.let { lv -> LEVELS.firstOrNull { it.first == lv }?.let { parts += getString(it.second) } }
        } else {
            agentLabel(agentFilter)?.let { parts += it }
            for (key in types) TYPES.firstOrNull { it.key == key }?.let { parts += getString(it.label) }
            // Added as literal English, not a string resource.
            if (errorsOnly) parts += "errors only"
        }
        val term = q.trim().takeIf { it.isNotEmpty() }
        // The search term is capped at 100 chars and quoted.
        if (term != null) parts += "search \"${term.take(100)}\""
        return if (parts.isEmpty()) "Filters: none" else "Filters: " + parts.joinToString(", ")
    }

    /** Opens a bug report about one entry, with the current filters as context. */
    fun reportAbout(entryId: Long) {
        // The filter summary is built at call time, so it matches what the user sees.
        openReport(this, ReportKind.BUG, "Activity", feedbackContext(), entryId)
    }

    /** Shows only the given agent's entries. */
    fun filterToAgent(agentId: String) {
        // Does nothing without a view; the type and error filters are left as they are.
        if (binding == null) return
        diagnostics = false
        minLevel = null
        agentFilter = agentId
        renderToolbar()
        renderChips()
        reload()
    }

    /** Switches between the normal log and the diagnostics view. */
    private fun setDiagnostics(on: Boolean) {
        // loadToday runs too, so that the summary line is hidden or shown for the new mode.
        diagnostics = on
        renderToolbar()
        renderChips()
        reload()
        loadToday()
    }

    /** Today's summary line: requests, photos, clips and errors. */
    internal fun loadToday() {
        // Counts are read off the main thread; the view is checked again once they return.
        viewLifecycleOwner.lifecycleScope.launch {
            val counts: List<Int>? = withContext(Dispatchers.IO) { LoadTodayCounts(this@ActivityFragment).run() }
            val b = binding ?: return@launch
            // Hidden when there are no counts or in diagnostics mode; the null return below comes
            // after this, so the line is hidden first.
            b.today.visibility = if (counts == null || diagnostics) View.GONE else View.VISIBLE
            val c = counts ?: return@launch

            val line = SpannableStringBuilder()
            line.append(
                getString(R.string.activity_today),
                StyleSpan(Typeface.BOLD),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // The counts are used in order: requests, photos, clips, errors.
            line.append(" · ").append(quantityText(R.plurals.home_requests, c[0]))
            line.append(" · ").append(quantityText(R.plurals.home_photos, c[1]))
            line.append(" · ").append(quantityText(R.plurals.home_clips, c[2]))
            line.append(" · ")
            val errors = quantityText(R.plurals.home_errors, c[3])
            // The error color is used only when there is at least one error.
            if (c[3] > 0) {
                // Errors are shown in the theme's error color.
                val color = requireContext().themeColor(
                    com.google.android.material.R.attr.colorError
                )
                line.append(errors, ForegroundColorSpan(color), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                line.append(errors)
            }
            b.today.text = line
        }
    }

    /** Quantity string with regular spaces as non-breaking, so wrapping can't split a figure from its noun. */
    private fun quantityText(pluralRes: Int, count: Int): String =
        resources.getQuantityString(pluralRes, count, count).replace(' ', '\u00a0')

    // ---- Toolbar + filter bar ------------------------------------------------------------

    private fun renderToolbar() {
        // Shows the subtitle and swaps the diagnostics and back menu items for the current mode.
        val b = binding ?: return
        b.toolbar.subtitle =
            if (diagnostics) getString(R.string.activity_subtitle_diagnostics) else null
        b.toolbar.menu.findItem(R.id.activity_diagnostics)?.isVisible = !diagnostics
        b.toolbar.menu.findItem(R.id.activity_back)?.isVisible = diagnostics
    }

    /**
     * An id not found among the agents gives null, so the chip falls back to its generic label.
     */
    private fun agentLabel(id: String?): String? = when (id) {
        null -> null
        "" -> getString(R.string.activity_sylatro_system)
        else -> app.agents[id]?.name
    }

    /**
     * Writes chip text, visibility and checked state from the filter fields.
     */
    private fun renderChips() {
        val b = binding ?: return
        // Set while isChecked is written, so the chip listeners ignore these programmatic changes.
        rendering = true
        b.chipAgent.visibility = if (diagnostics) View.GONE else View.VISIBLE
        b.chipType.visibility = if (diagnostics) View.GONE else View.VISIBLE
        b.chipErrors.visibility = if (diagnostics) View.GONE else View.VISIBLE
        b.chipLevel.visibility = if (diagnostics) View.VISIBLE else View.GONE

        b.chipAgent.text = agentLabel(agentFilter)
            ?: getString(R.string.activity_chip_agent)
        b.chipAgent.isChecked = agentFilter != null

        b.chipType.text = when (types.size) {
            0 -> getString(R.string.activity_chip_type)
            // A single type shows that type's label; first throws if the key is not in TYPES.
            1 -> getString(TYPES.first { it.key == types.first() }.label)
            else -> getString(R.string.activity_chip_types, types.size)
        }
        b.chipType.isChecked = types.isNotEmpty()

        b.chipErrors.isChecked = errorsOnly

        // The takeIf keeps the "All" entry from labelling the chip, e.g. null shows the generic
        // Level text while "warn" shows Warn.
        b.chipLevel.text = LEVELS.firstOrNull { it.first == minLevel }
            ?.takeIf { minLevel != null }
            ?.let { getString(it.second) }
            ?: getString(R.string.activity_chip_level)
        b.chipLevel.isChecked = minLevel != null

        b.chipLive.isChecked = live
        ViewCompat.setStateDescription(
            b.chipLive,
            getString(if (live) R.string.activity_live_on else R.string.activity_live_off)
        )
        rendering = false
    }

    /** Agent picker: a popup anchored at the Agent chip. */
    private fun showAgentMenu() {
        // The popup is anchored at the Agent chip.
        val popup = PopupMenu(requireContext(), ui.chipAgent)
        val agents = app.agents.all()
        // Menu ids: 0 is All, 1..n are agents in list order, n+1 is the Sylatro system entry. With
        // 3 agents, the system entry is id 4.
        popup.menu.add(0, 0, 0, R.string.activity_all_agents)
        // Agents follow the order app.agents.all() returns them in.
        for ((row, agent) in agents.withIndex()) popup.menu.add(0, 1 + row, 1 + row, agent.name)
        popup.menu.add(0, agents.size + 1, agents.size + 1, R.string.activity_sylatro_system)
        // Exclusive checkable group, so the menu shows exactly which filter is active.
        popup.menu.setGroupCheckable(0, true, true)
        // An agent id that is no longer in the list maps to -1, so no item is checked.
        val checkedId = when (agentFilter) {
            null -> 0
            "" -> agents.size + 1
            else -> agents.indexOfFirst { it.id == agentFilter }.let { row -> if (row < 0) -1 else row + 1 }
        }
        popup.menu.findItem(checkedId)?.isChecked = true
        popup.setOnMenuItemClickListener { item ->
            agentFilter = when (item.itemId) {
                // With 3 agents, id 0 clears the filter, 4 selects system, and 2 selects
                // agents[1].
                0 -> null
                agents.size + 1 -> ""
                else -> agents[item.itemId - 1].id
            }
            renderChips()
            reload()
            true
        }
        popup.show()
    }

    /** Type filter: an accessible multi-select dialog. */
    private fun showTypeDialog() {
        // The checked array is edited in place while the dialog is open and is applied only by
        // Done or Clear.
        val labels = TYPES.map { getString(it.label) }.toTypedArray()
        val checked = BooleanArray(TYPES.size) { types.contains(TYPES[it].key) }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.activity_choose_type)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.activity_type_done) { _, _ ->
                types.clear()
                // Keys are added in TYPES order, whatever order they were ticked in.
                TYPES.forEachIndexed { i, option -> if (checked[i]) types += option.key }
                renderChips()
                reload()
            }
            .setNeutralButton(R.string.activity_type_clear) { _, _ ->
                types.clear()
                renderChips()
                reload()
            }
            .setOnCancelListener { renderChips() }
            .show()
    }

    /** Level filter (Diagnostics only): a popup anchored at Level. */
    private fun showLevelMenu() {
        // Item ids are indices into LEVELS, which the click handler relies on.
        val popup = PopupMenu(requireContext(), ui.chipLevel)
        for ((row, level) in LEVELS.withIndex()) popup.menu.add(0, row, row, level.second)
        popup.menu.setGroupCheckable(0, true, true)
        // An unknown level gives -1, which is raised to 0, so All appears checked.
        popup.menu.findItem(LEVELS.indexOfFirst { it.first == minLevel }.coerceAtLeast(0))
            ?.isChecked = true
        popup.setOnMenuItemClickListener { item ->
            minLevel = LEVELS[item.itemId].first
            renderChips()
            reload()
            true
        }
        popup.show()
    }

    // ---- Live indicator ------------------------------------------------------------------

    /** Pulses the chip icon while Live is on; without animations the icon stays still. */
    internal fun updatePulse() {
        // Does nothing without a view.
        val b = binding ?: return
        // Any earlier animator is stopped first, so two never fight over the alpha.
        pulse?.cancel()
        pulse = null
        val icon = b.chipLive.chipIcon ?: return
        // Starts from full opacity, which is also the resting state when Live is off.
        icon.alpha = 255
        if (live && ValueAnimator.areAnimatorsEnabled()) {
            // Alpha goes 255 to 90 over 800 ms and back again, giving a 1.6 s cycle that repeats
            // until cancelled.
            pulse = ValueAnimator.ofInt(255, 90).apply {
                duration = 800
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    icon.alpha = it.animatedValue as Int
                    // binding? is used because the animator can run past the view's lifetime until
                    // onStop or onDestroyView cancels it.
                    binding?.chipLive?.invalidate()
                }
                start()
            }
        } else {
            // Redraws the chip so the reset alpha shows.
            b.chipLive.invalidate()
        }
    }

    // ---- Clear ---------------------------------------------------------------------------

    private fun confirmClear() {
        // The count is read off the main thread before the dialog is built.
        viewLifecycleOwner.lifecycleScope.launch {
            val count = withContext(Dispatchers.IO) { ConfirmClearCount(this@ActivityFragment).run() }
            // If the view is gone by then, no dialog opens.
            if (binding == null) return@launch
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.activity_clear_title)
                .setMessage(
                    getString(
                        R.string.activity_clear_body,
                        NumberFormat.getIntegerInstance().format(count.toLong()),
                    )
                )
                .setPositiveButton(R.string.activity_clear_confirm) { _, _ -> clearLog() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    private fun clearLog() {
        // The log is captured before launch so the IO block does not reach back into the fragment.
        val log = app.log
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { ClearLogTask(log).run() }
            if (binding == null) return@launch
            // After the clear, the list reloads and a snackbar confirms it.
            reload()
            Snackbar.make(ui.root, R.string.activity_cleared, Snackbar.LENGTH_SHORT).show()
        }
    }

    // ---- Export --------------------------------------------------------------------------

    private val exportJsonl = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-ndjson")
    ) { uri -> if (uri != null) writeExport(uri, "jsonl") }

    /**
     * Both launchers are registered as property initializers, during construction, which
     * registerForActivityResult requires.
     */
    private val exportCsv = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> if (uri != null) writeExport(uri, "csv") }

    /** Opens the system save dialog for an export of the current filter set. */
    fun startExport(format: String) {
        // The query is captured now, so the file matches the filters at the moment of export even
        // if they change while the picker is open.
        exportQuery = baseQuery()
        // Locale.US keeps the yyyyMMdd-HHmm stamp in ASCII digits.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
            .format(Date())
        val name = "sylatro-log-$stamp.$format"
        // If launch throws, for example when no app can create documents, a snackbar is shown
        // instead.
        val launched = runCatching { if (format == "csv") exportCsv.launch(name) else exportJsonl.launch(name) }
        if (launched.isFailure) {
            binding?.let { Snackbar.make(it.root, R.string.activity_export_failed, Snackbar.LENGTH_LONG).show() }
        }
    }

    /** Writes the export to the chosen file. */
    private fun writeExport(uri: Uri, format: String) {
        // exportQuery is not saved in the Bundle, so after re-creation it falls back to the
        // current filters.
        val query = exportQuery ?: baseQuery()
        // The application is read once here, while the activity is attached.
        val app = app
        // The application context's resolver does not depend on the fragment's view.
        val resolver = requireContext().applicationContext.contentResolver
        // Launched in the fragment's scope rather than the view's, so the export outlives a view
        // rebuild.
        lifecycleScope.launch { exportLogs(app, this@ActivityFragment, resolver, uri, format, query) }
    }

    // ---- Adapter helpers -----------------------------------------------------------------

    /** Trailing loading row shown while the next page loads. */
    internal class LoadingFooter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The setter skips unchanged values, so the insert and remove notifications stay balanced
         * with getItemCount.
         */
        var showing = false
            set(value) {
                if (field == value) return
                field = value
                // Position 0 is the footer's only row.
                if (value) notifyItemInserted(0) else notifyItemRemoved(0)
            }

        /**
         * The count follows showing, matching the notifications above.
         */
        override fun getItemCount() = if (showing) 1 else 0
        /**
         * A plain holder for the static loading layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.activity_row_loading, parent, false)
            ) {}
        /**
         * Nothing to bind; the layout is static.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    }
}
