package cc.sylatro.app.ui.power

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.capability.granted
import cc.sylatro.app.databinding.AccessRowBinding
import cc.sylatro.app.databinding.FragmentPowersBinding
import cc.sylatro.app.power.PowerAccess
import cc.sylatro.app.power.PowerPlan
import cc.sylatro.app.ui.MainActivity
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.home.UiActions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

/**
 * Walks through the access steps one at a time: explains each, opens the matching system page or
 * permission request, remembers what was skipped, and marks what is on — all without losing your place.
 */
class PowersFragment : Fragment() {
    private var _binding: FragmentPowersBinding? = null
    private val b get() = _binding!!
    private val app get() = requireActivity().application as BridgeApp
    private val access by lazy { PowerAccess(app) }
    private val isAuto get() = arguments?.getBoolean(ARG_AUTO) ?: false

    private var steps = listOf<PowerPlan.Step>()

    /** Steps you skipped or came back from without granting — kept across recreation. */
    private val declined = mutableSetOf<String>()

    /** Ids of the runtime steps whose permissions are being requested right now. */
    private var asking = listOf<String>()

    /** Status from the last refresh, so the next one can announce what actually changed. */
    private var last = mapOf<String, PowerPlan.Status>()

    /** Steps already sent to a system page or permission request, so auto mode moves on instead of
     *  reopening them. */
    private val tried = mutableSetOf<String>()

    /** The adb grant runs at most once, so a failed run doesn't loop. */
    private var adbTried = false
    private var adbRunning = false

    /** Time of the last permission request; an answer quicker than NO_DIALOG_MS showed no dialog. */
    private var askedAt = 0L

    /** Remembers the step currently being opened so onResume knows what just returned. */
    private var opened: String? = null

    /** Accessibility steps that were off when an accessibility page was opened; if one of them is on
     *  afterwards, the opened one isn't counted as declined. */
    private var a11yOffAtOpen = setOf<String>()

    /** Guidance dialog shown before a system page is opened; also guards against stacking a second one
     *  from a fast double-tap. */
    private var guidanceDialog: AlertDialog? = null

    /** Auto mode has begun. Saved so recreation mid-flow resumes instead of starting over. */
    private var started = false

    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val ctx = context ?: return@registerForActivityResult
        val quick = SystemClock.elapsedRealtime() - askedAt < NO_DIALOG_MS
        // A step whose permissions aren't all granted now counts as declined.
        for (id in asking) {
            val s = steps.find { it.id == id } ?: continue
            if (s.permissions.any { !ctx.granted(it) }) declined += id
        }
        // Answered at once, nothing granted and no rationale: the system no longer shows the dialog,
        // so point at the app settings page — the only place it can be turned on.
        if (quick && res.isNotEmpty() && res.values.none { it } &&
            res.keys.none { shouldShowRequestPermissionRationale(it) }) {
            view?.let { v ->
                Snackbar.make(v, R.string.power_denied_settings, 6000)
                    .setAction(R.string.perm_open_settings) { UiActions.openAppDetails(ctx) }
                    .setAnchorView(b.bottomBar).show()
            }
        }
        // Restart the listener if something was granted and it's enabled.
        if (res.values.any { it } && app.settings.listenerEnabled) runCatching { BridgeService.start(ctx) }
        val wasAsking = asking
        asking = emptyList()
        // Health asked on its own and answered at once without a grant: open its page instead.
        val health = steps.find { it.id == HEALTH }
        if (wasAsking == listOf(HEALTH) && quick && health != null &&
            !access.granted(health) && access.hasHealthPage()) {
            declined.remove(HEALTH)
            refresh()
            view?.post {
                if (_binding != null && opened == null && asking.isEmpty()) {
                    open(health)
                }
            }
            return@registerForActivityResult
        }
        refresh(); autoNext()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPowersBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Recreated (notably after tapping "Open settings") → don't lose the walkthrough.
        savedInstanceState?.let {
            declined += it.getStringArrayList(STATE_DECLINED).orEmpty()
            opened = it.getString(STATE_OPENED)
            asking = it.getStringArrayList(STATE_ASKING).orEmpty()
            adbTried = it.getBoolean(STATE_ADB_TRIED)
            started = it.getBoolean(STATE_STARTED)
            tried += it.getStringArrayList(STATE_TRIED).orEmpty()
        }

        ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, ins ->
            val s = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            b.toolbar.updatePadding(top = s.top)
            b.bottomBar.updatePadding(bottom = s.bottom + requireContext().dp(12))
            ins
        }
        b.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        // Agent context tunes the intro text.
        val agentId = arguments?.getString(ARG_AGENT)
        val agent = agentId?.let { app.agents[it] }
        b.intro.text = when {
            isAuto && agent != null -> getString(R.string.power_intro_auto_agent, agent.name)
            isAuto                  -> getString(R.string.power_intro_auto)
            agent != null           -> getString(R.string.power_intro_agent, agent.name)
            else                    -> getString(R.string.power_intro)
        }

        b.openFeatures.setOnClickListener {
            findNavController().navigate(R.id.features)
        }

        b.next.setOnClickListener { continueNext() }

        steps = access.steps()

        // Auto mode, fresh start: switch everything on, then run adb and continue. Resume (recreated
        // after that already ran) doesn't start it again.
        if (isAuto && savedInstanceState == null && !started) {
            started = true
            val undoAll = access.maxEverything(agent == null)
            if (agent == null) {
                // Without an agent everything was switched on: offer Undo.
                Snackbar.make(b.root, R.string.power_max_switched, 6000)
                    .setAction(R.string.undo) { undoAll(); refresh() }
                    .setAnchorView(b.bottomBar)
                    .show()
            }
            adbFirst { autoNext() }
        } else if (savedInstanceState?.getBoolean(STATE_ADB_RUNNING) == true) {
            // Recreated mid-run: the old adb coroutine died with the fragment, so run it again.
            adbTried = false
            adbFirst { autoNext() }
        }
    }

    override fun onResume() {
        super.onResume()
        stopWatching()
        // Returning from Settings: record what that step did, then refresh.
        opened?.let { id ->
            opened = null
            val s = steps.find { it.id == id }
            // Back from the restricted settings page: the restrictable steps may be tried again.
            if (id == "restricted") {
                val restrictable = steps.filter { PowerPlan.isRestrictable(it) }.map { it.id }.toSet()
                declined -= restrictable
                tried -= restrictable
            }
            // Another accessibility step that was off when the page opened is on now.
            val anotherA11yGranted = s != null && a11yOffAtOpen.any { other ->
                other != id && steps.find { it.id == other }?.let { access.granted(it) } == true
            }
            if (s != null && s.kind != PowerPlan.Kind.RESTRICTED && !access.granted(s)) {
                if (anotherA11yGranted) tried -= id else declined += id
            }
            if (id == "restricted") declined += id
            a11yOffAtOpen = emptySet()
        }
        refresh(); autoNext()
    }

    /** Grants what it can over adb once, before any step is opened or asked, then runs [then]. */
    private fun adbFirst(then: () -> Unit) {
        if (adbTried || !access.adbReady()) { then(); return }
        adbTried = true; adbRunning = true
        b.next.isEnabled = false
        b.next.text = getString(R.string.power_adb_working)
        lifecycleScope.launch {
            access.grantOverAdb()
            adbRunning = false
            if (_binding == null) return@launch
            b.next.isEnabled = true
            refresh(); then()
        }
    }

    /**
     * Auto mode: once the screen settles and some step is still left that isn't declined or tried,
     * continue with it. Never fires while adb runs, a guidance dialog is up, a page is open or
     * permissions are being asked.
     */
    private fun autoNext() {
        if (!isAuto || !started) return
        view?.post {
            if (_binding != null && !adbRunning &&
                guidanceDialog == null && opened == null && asking.isEmpty() &&
                PowerPlan.autoNext(steps, status(), tried) != null) {
                continueNext(schedulePost = true)
            }
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putStringArrayList(STATE_DECLINED, ArrayList(declined))
        out.putString(STATE_OPENED, opened)
        out.putStringArrayList(STATE_ASKING, ArrayList(asking))
        out.putBoolean(STATE_ADB_TRIED, adbTried)
        out.putBoolean(STATE_ADB_RUNNING, adbRunning)
        out.putStringArrayList(STATE_TRIED, ArrayList(tried))
        out.putBoolean(STATE_STARTED, started)
    }

    override fun onDestroyView() { guidanceDialog?.dismiss(); guidanceDialog = null; super.onDestroyView(); _binding = null }
    override fun onDestroy() { super.onDestroy(); stopWatching() }

    private fun status(): Map<String, PowerPlan.Status> =
        PowerPlan.status(steps, { access.granted(it) }, declined)

    private fun refresh() {
        val bd = _binding ?: return
        val map = status()
        val shown = steps.filter { map[it.id] != null }
        bd.steps.removeAllViews()
        shown.forEach { addRow(bd, it, map.getValue(it.id)) }

        val nextStep = PowerPlan.next(steps, map)
        bd.next.text = when {
            adbRunning -> getString(R.string.power_adb_working)
            nextStep != null -> getString(R.string.power_continue, access.title(nextStep))
            else -> getString(R.string.power_done)
        }

        val done = shown.count { map[it.id] == PowerPlan.Status.ON }
        val skipped = shown.filter { map[it.id] == PowerPlan.Status.DECLINED }
        bd.summaryCard.isVisible = nextStep == null
        if (nextStep == null) {
            // Without adb, skipped steps other than runtime permissions get a hint that leads to adb setup.
            val adbCaveat = if (!access.adbReady() && skipped.any { it.kind != PowerPlan.Kind.RUNTIME })
                "\n\n" + getString(R.string.power_adb_hint) else ""
            bd.summary.text = getString(R.string.power_summary, done, shown.size) +
                (if (skipped.isEmpty()) "" else "\n" + getString(R.string.power_summary_skipped, skipped.joinToString(", ") { access.title(it) })) +
                adbCaveat
            bd.summaryCard.isClickable = adbCaveat.isNotEmpty()
            bd.summaryCard.setOnClickListener(if (adbCaveat.isNotEmpty())
                View.OnClickListener { findNavController().navigate(R.id.adbSetup) } else null)
        }

        val caps = app.registry.switchable()
        val notReady = caps.filterNot { it.enabled && it.blockedReason() == null }
        bd.features.text = if (notReady.isEmpty()) getString(R.string.power_features_ready, caps.size)
            else getString(R.string.power_features_some, caps.size - notReady.size, caps.size, notReady.joinToString(", ") { it.title })

        if (last.isNotEmpty()) {
            shown.filter { last[it.id] != null && last[it.id] != map[it.id] }.forEach {
                bd.root.announceForAccessibility(getString(R.string.access_now, access.title(it), label(map.getValue(it.id)).lowercase()))
            }
        }
        last = map
    }

    private fun label(s: PowerPlan.Status) = getString(when (s) {
        PowerPlan.Status.ON -> R.string.access_status_on
        PowerPlan.Status.OFF -> R.string.access_status_off
        PowerPlan.Status.DECLINED -> R.string.power_status_skipped
    })

    private fun addRow(bd: FragmentPowersBinding, s: PowerPlan.Step, st: PowerPlan.Status) {
        val ctx = bd.root.context
        val row = AccessRowBinding.inflate(layoutInflater, bd.steps, false)
        val title = access.title(s); val unlocks = access.unlocks(s)
        row.title.text = title; row.unlocks.text = unlocks
        row.extra.text = access.instructions(s); row.extra.isVisible = st != PowerPlan.Status.ON && row.extra.text.isNotEmpty()
        row.status.text = label(st)
        val (bgRes, fgRes) = when (st) {
            PowerPlan.Status.ON -> R.attr.colorSuccessContainer to R.attr.colorOnSuccessContainer
            PowerPlan.Status.OFF -> com.google.android.material.R.attr.colorSurfaceContainerHigh to com.google.android.material.R.attr.colorOnSurfaceVariant
            PowerPlan.Status.DECLINED -> com.google.android.material.R.attr.colorSecondaryContainer to com.google.android.material.R.attr.colorOnSecondaryContainer
        }
        row.status.backgroundTintList = ColorStateList.valueOf(themeColor(ctx, bgRes))
        row.status.setTextColor(themeColor(ctx, fgRes))

        if (st == PowerPlan.Status.ON) {
            row.status.setCompoundDrawablesRelative(ContextCompat.getDrawable(ctx, R.drawable.ic_check)?.mutate().also {
                it?.setBounds(0, 0, ctx.dp(14), ctx.dp(14)); it?.setTint(themeColor(ctx, fgRes))
            }, null, null, null)
            row.action.isGone = true; row.root.isClickable = false
            row.root.contentDescription = getString(R.string.access_row_cd, title, label(st).lowercase(), unlocks)
        } else {
            val actionRes = when {
                st == PowerPlan.Status.DECLINED -> R.string.power_btn_try_again
                s.kind == PowerPlan.Kind.RUNTIME -> R.string.access_btn_grant
                else -> R.string.access_btn_turn_on
            }
            val btn = getString(actionRes)
            row.action.text = btn
            row.action.setOnClickListener { go(s) }; row.root.setOnClickListener { go(s) }
            row.root.contentDescription = getString(R.string.access_row_cd_button, title, label(st).lowercase(), unlocks, btn)
        }
        bd.steps.addView(row.root)
    }

    /** Handles the next step: runs adb first if it hasn't run yet, asks missing runtime permissions
     *  together, or opens the step's page. Manual mode leaves the screen when nothing is left. */
    private fun continueNext(schedulePost: Boolean = false) {
        if (adbRunning) return
        if (!adbTried && access.adbReady()) { adbFirst { continueNext(schedulePost) }; return }
        val map = status()
        val step = if (schedulePost) PowerPlan.autoNext(steps, map, tried)
            else PowerPlan.next(steps, map)
        if (step == null) { if (!schedulePost) findNavController().navigateUp(); return }

        // Runtime: ask ONLY what's still missing (skip already-granted), batched.
        // Health and background location are asked on their own.
        if (step.kind == PowerPlan.Kind.RUNTIME && step.id != HEALTH && step.id != "background_location") {
            val missing = PowerPlan.pendingRuntime(steps, map) { app.granted(it) }
            if (missing.isNotEmpty()) {
                val ids = steps.filter { it.kind == PowerPlan.Kind.RUNTIME && map[it.id] == PowerPlan.Status.OFF &&
                    it.permissions.any { p -> p in missing } }.map { it.id }
                asking = ids; tried += ids; ask(missing); return
            }
        }
        go(step)
    }

    /** Background location needs foreground location first; without it the step is skipped. On
     *  Android 11+ it is then granted from the app info page. A runtime permission declined before is
     *  asked again only while Android still shows the dialog; otherwise its page is opened. */
    private fun go(s: PowerPlan.Step) {
        val ctx = requireContext()

        if (s.id == "background_location") {
            val hasForeground = ctx.granted(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                ctx.granted(Manifest.permission.ACCESS_FINE_LOCATION)
            if (!hasForeground) { declined += s.id; refresh(); autoNext(); return }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                open(s, offerAppInfo = true)
                return
            }
        }

        val missing = s.kind == PowerPlan.Kind.RUNTIME && s.permissions.any { !ctx.granted(it) }
        if (missing) {
            val toAsk = s.permissions.filterNot { ctx.granted(it) }
            // Health declined before: open its page instead of asking again.
            if (s.id == HEALTH && s.id in declined && access.hasHealthPage()) { open(s); return }
            if (s.id in declined) {
                if (toAsk.any { shouldShowRequestPermissionRationale(it) }) {
                    asking = listOf(s.id); tried += s.id; ask(toAsk); return
                }
                if (s.id != HEALTH) { open(s, offerAppInfo = true); return }
            }
            asking = listOf(s.id); tried += s.id; ask(toAsk); return
        }
        open(s)
    }

    private fun ask(missing: List<String>) { askedAt = SystemClock.elapsedRealtime(); permLauncher.launch(missing.toTypedArray()) }

    private fun open(s: PowerPlan.Step, offerAppInfo: Boolean = false, explained: Boolean = false) {
        val instructions = access.instructions(s)
            ?: if (offerAppInfo) getString(R.string.power_help_app_info) else null
        if (!explained && instructions != null) {
            if (guidanceDialog != null) return
            guidanceDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(access.title(s))
                .setMessage(instructions)
                .setPositiveButton(R.string.power_help_open) {
                    _, _ -> guidanceDialog = null; open(s, offerAppInfo, explained = true)
                }
                .setNegativeButton(R.string.power_help_skip) { _, _ ->
                    guidanceDialog = null; declined += s.id; tried += s.id; refresh(); autoNext()
                }
                .setOnCancelListener { guidanceDialog = null }
                .show()
            return
        }
        // Mark the step as tried and opened only once the page is opened, not when the dialog shows.
        tried += s.id
        opened = s.id
        // Snapshot the accessibility peers that are off now, to compare against on return.
        a11yOffAtOpen = if (s.id.startsWith("accessibility:"))
            steps.filter { it.id.startsWith("accessibility:") && !access.granted(it) }.map { it.id }.toSet()
        else emptySet()
        val ctx = requireContext()
        if (offerAppInfo) { UiActions.openAppDetails(ctx); return }
        // The step's own page, then its fallback, then the app details page.
        val fellBack = runCatching { startActivity(access.intent(s)) }.isFailure
        if (fellBack && runCatching { startActivity(access.fallback(s)) }.isFailure) UiActions.openAppDetails(ctx)
        if (s.id == "overlay" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Toast.makeText(ctx, getString(R.string.power_find_and_turn_on, ctx.applicationInfo.loadLabel(ctx.packageManager)), Toast.LENGTH_LONG).show()
        }
        if (fellBack && PowerPlan.isRestrictable(s)) {
            Toast.makeText(ctx, getString(R.string.power_pick_in_list, access.serviceName(s)), Toast.LENGTH_LONG).show()
            if (s.id.startsWith("accessibility:")) {
                a11yOffAtOpen = steps.filter { it.id.startsWith("accessibility:") && !access.granted(it) }
                    .map { it.id }.toSet()
            }
        }
        // Return here once the group is granted: the accessibility peers that were off, or just this step.
        val watching = a11yOffAtOpen.mapNotNull { id -> steps.find { it.id == id } }.ifEmpty { listOf(s) }
        if (PowerPlan.returnsOnGrant(s)) watch(watching)
    }

    /** Polls until a step of the opened group is granted, then returns to the app after a short
     *  settle delay. Gives up after WATCH_MS; stopWatching cancels it. */
    private fun watch(group: List<PowerPlan.Step>) {
        stopWatching()
        val a = app; val ap = access
        val until = SystemClock.elapsedRealtime() + WATCH_MS
        val r = object : Runnable {
            override fun run() {
                if (SystemClock.elapsedRealtime() > until) { pending = null; return }
                if (group.any { ap.granted(it) }) {
                    val back = Runnable {
                        pending = null
                        runCatching {
                            a.startActivity(Intent(a, MainActivity::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        }
                    }
                    handler.postDelayed(back, SETTLE_MS)
                    pending = back
                }
                else handler.postDelayed(this, POLL_MS)
            }
        }
        pending = r
        handler.postDelayed(r, POLL_MS)
    }

    companion object {
        /** Anything quicker than this never showed the real system dialog. */
        private const val NO_DIALOG_MS = 600L
        /** Return-to-us polling: interval + settle delay after a grant is confirmed. */
        private const val POLL_MS = 400L
        private const val SETTLE_MS = 500L
        private const val WATCH_MS = 180_000L
        const val ARG_AGENT = "agentId"
        const val ARG_AUTO = "auto"
        private const val STATE_DECLINED = "declined"
        private const val STATE_OPENED = "opened"
        private const val STATE_ASKING = "asking"
        private const val HEALTH = "health"
        private const val STATE_ADB_TRIED = "adb_tried"
        private const val STATE_ADB_RUNNING = "adb_running"
        private const val STATE_TRIED = "tried"
        private const val STATE_STARTED = "started"

        /** The scheduled poll or return of [watch], kept so it can be cancelled. */
        private var pending: Runnable? = null
        private val handler = Handler(Looper.getMainLooper())

        /** Drops any scheduled poll or return, so a stale timer can't redirect you. */
        private fun stopWatching() {
            pending?.let { handler.removeCallbacks(it) }
            pending = null
        }

        /**
         * The max-control warning: shows what will be switched on, then grants everything to the
         * agent (if any) and opens the walkthrough in auto mode.
         */
        fun confirmMaximum(fragment: Fragment, agentId: String?, onCancel: () -> Unit = {}) {
            val app = fragment.requireActivity().application as BridgeApp
            val agent = agentId?.let { app.agents[it] }
            val full = fragment.getString(R.string.settings_max_control)
            fragment.requireContext().also { ctx ->
                MaterialAlertDialogBuilder(fragment.requireContext())
                    .setBackgroundInsetTop(ctx.dp(20)).setBackgroundInsetBottom(ctx.dp(20))
                    .setView(MaxControlSheet.build(ctx, full, app.registry.switchable(), agent?.name, PowerAccess(app).missingAccess()))
                    .setPositiveButton(R.string.power_confirm_yes) { _, _ ->
                        val access = PowerAccess(app)
                        if (agent != null) {
                            access.grantAll(agent.id)
                            app.log.system("audit", "agent", fragment.getString(R.string.power_granted_log, agent.name))
                        }
                        fragment.findNavController().navigate(R.id.powers,
                            bundleOf(ARG_AGENT to agent?.id, ARG_AUTO to true))
                    }
                    .setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
                    .setOnCancelListener { onCancel() }
                    // No adb yet: offer setting it up first.
                    .also { dialog ->
                        if (!PowerAccess(app).adbReady()) dialog.setNeutralButton(R.string.power_adb_first) { _, _ ->
                            onCancel()
                            fragment.findNavController().navigate(R.id.adbSetup)
                        }
                    }
                    .show()
                    // Move Cancel and the confirm button into a right-aligned row of their own.
                    .also { dialog ->
                        val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        val negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        val buttons = positive.parent as ViewGroup
                        buttons.removeView(negative); buttons.removeView(positive)
                        val row = LinearLayout(fragment.requireContext()).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                            negative.apply { textSize = 12f; minWidth = 0; minimumWidth = 0; setPadding(ctx.dp(8), paddingTop, ctx.dp(8), paddingBottom) }
                            positive.apply { textSize = 12f; minWidth = 0; minimumWidth = 0; setPadding(ctx.dp(8), paddingTop, ctx.dp(8), paddingBottom) }
                            addView(negative, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                            addView(positive, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                        }
                        buttons.addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        // The adb button gets its own line in its old place, next to a short hint.
                        (dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                            .takeIf { it.isVisible }?.also { neutral ->
                                val index = buttons.indexOfChild(neutral)
                                buttons.removeView(neutral)
                                val hintRow = LinearLayout(fragment.requireContext()).apply hint@{
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER_VERTICAL
                                    TextView(context).apply {
                                        setText(R.string.power_adb_agent_help); textSize = 12f
                                        setTextColor(context.getColor(R.color.b_success))
                                    }.let { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
                                    // Same trimmed look as the buttons in the row below.
                                    neutral.apply { textSize = 12f; minWidth = 0; minimumWidth = 0; setPadding(this@hint.context.dp(8), paddingTop, this@hint.context.dp(8), paddingBottom) }
                                    addView(neutral, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                                }
                                buttons.addView(hintRow, index, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                            })
                    }
            }
        }

        /** Shared layout for the confirmation dialogs: title, lead, icon points and an optional warning. */
        private fun confirmView(fragment: Fragment, title: String, lead: String, warning: String?,
                                points: List<Triple<Int, String, String>>): View {
            val inflater = LayoutInflater.from(fragment.requireContext())
            return inflater.inflate(R.layout.power_confirm_dialog, null).apply {
                findViewById<TextView>(R.id.title).text = title
                findViewById<TextView>(R.id.lead).text = lead
                val list = findViewById<LinearLayout>(R.id.points)
                for ((iconRes, pointTitle, pointBody) in points) {
                    val row = inflater.inflate(R.layout.power_confirm_point, list, false)
                    row.findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
                    row.findViewById<TextView>(R.id.head).text = pointTitle
                    row.findViewById<TextView>(R.id.detail).text = pointBody
                    list.addView(row)
                }
                if (warning == null) {
                    findViewById<View>(R.id.warning).isVisible = false
                } else findViewById<TextView>(R.id.warningText).text = warning
            }
        }

        /** Confirms switching everything off, then runs [onDone]. */
        fun confirmAllOff(fragment: Fragment, onDone: () -> Unit) {
            val app = fragment.requireActivity().application as BridgeApp
            MaterialAlertDialogBuilder(fragment.requireContext())
                .setView(confirmView(fragment,
                    fragment.getString(R.string.power_off_title),
                    fragment.getString(R.string.power_off_lead),
                    null,
                    listOf(
                        Triple(R.drawable.ic_toggle,
                            fragment.getString(R.string.power_off_switches),
                            fragment.getString(R.string.power_off_switches_detail)),
                        Triple(R.drawable.ic_shield,
                            fragment.getString(R.string.power_off_permissions),
                            fragment.getString(R.string.power_off_permissions_detail)))))
                .setPositiveButton(R.string.power_off_yes) { _, _ ->
                    PowerAccess(app).allSwitchesOff(); onDone()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }
}
