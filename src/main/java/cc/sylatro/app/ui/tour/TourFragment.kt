package cc.sylatro.app.ui.tour

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.BundleCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.appdevices.DeviceAccessDialogs
import cc.sylatro.app.capability.Compass
import cc.sylatro.app.capability.LocationReader
import cc.sylatro.app.capability.address
import cc.sylatro.app.capability.granted
import cc.sylatro.app.databinding.FragmentTourBinding
import cc.sylatro.app.databinding.TourRowAgentBinding
import cc.sylatro.app.databinding.TourRowNeededBinding
import cc.sylatro.app.tour.Tour
import cc.sylatro.app.tour.TourKinds
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.modelText
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.feedback.handleFeedbackMenu
import cc.sylatro.app.ui.home.PermissionAsker
import cc.sylatro.app.ui.home.UiActions
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * City tour. Two faces, one fragment: with no tour running it shows setup — which agent goes
 * with you, what to notice, how often, a readiness checklist, and Start; once a tour runs it
 * shows the live face — heading, stats, what the agent has said, and the Ask button. The tour
 * itself belongs to the tour manager; this screen only watches it and supplies the phone's
 * compass and GPS readings and spoken questions, so leaving it never ends the tour. I/O happens
 * off the main thread, and edge-to-edge padding builds on each view's own initial padding.
 */
class TourFragment : Fragment() {

    internal var _b: FragmentTourBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val b get() = _b!!

    /**
     * Any permission result repaints the checklist.
     */
    private val perms = PermissionAsker(this) { requestRender() }

    // Voice questions — built lazily on first ask. A push-and-hold keeps listening until
    // release and then finishes; a tap opens a window that closes on the utterance's pause
    // or after [MAX_ASK_MS].
    private var speech: TourSpeech? = null

    internal val app get() = requireActivity().application as BridgeApp

    private var agentId: String? = null

    private val said = TourSaidAdapter()

    // The running screen's photo button: the system camera app writes the shot into a
    // MediaStore entry created beforehand; a cancelled shot deletes that entry again.

    /** The MediaStore entry the camera is writing into; kept across rotation. */
    private var pendingShot: Uri? = null
    /**
     * Registered as a property so registration happens before the fragment is created, as the
     * result API requires.
     */
    private val takePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val shot = pendingShot ?: return@registerForActivityResult
        // Cleared before anything else, so a second result, or one with no entry pending, does
        // nothing.
        pendingShot = null
        val ctx = context ?: return@registerForActivityResult
        if (ok) {
            val tours = app.tours
            // The repository is captured before launching on the fragment's scope, so attaching
            // the photo does not depend on the view still existing.
            lifecycleScope.launch { tours.photoTaken(shot) }
        } else {
            // A cancelled shot leaves an empty store entry behind; deleting it keeps the gallery
            // free of blank images. A failed delete is ignored.
            runCatching { ctx.contentResolver.delete(shot, null, null) }
        }
    }

    // --- Render -------------------------------------------------------------

    internal val dirty = MutableStateFlow(0)
    /**
     * StateFlow drops a value equal to the current one, so a counter makes every request a new
     * value. Several requests before the collector runs still give a single render.
     */
    internal fun requestRender() { dirty.update { it + 1 } }

    // Settings and the agent registry fire their own change events whether or not this screen
    // asked for the change — another screen's toggle must refresh the checklist too.
    private val onChange: () -> Unit = { requestRender() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentTourBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onStart() {
        super.onStart()
        // Each listener added here is removed in onStop, so none outlives the visible screen.
        app.settings.addListener(onChange)
        app.agents.addListener(onChange)
        // The running face shows what the speaker is playing
        app.speaker.addListener(onChange)
    }
    /**
     * Changes made in system settings fire no listener here, so returning to the screen repaints.
     */
    override fun onResume() { super.onResume(); requestRender() }
    override fun onStop() {
        app.settings.removeListener(onChange)
        app.agents.removeListener(onChange)
        app.speaker.removeListener(onChange)
        // A window still open when the screen stops is cancelled, so the mic is not held in the
        // background.
        if (speech?.listening == true) cancelAsk()
        super.onStop()
    }

    // --- Lifecycle ----------------------------------------------------------

    // The setup choices outlive rotation
    private val kinds = linkedSetOf<String>()
    internal var intervalS = DEFAULT_INTERVAL

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A copy of the linked set keeps the chosen kinds in order.
        outState.putStringArrayList(KEY_KINDS, ArrayList(kinds))
        outState.putString(KEY_AGENT, agentId)
        outState.putInt(KEY_INTERVAL, intervalS)
        // The entry must outlive recreation: the camera result can arrive in a new instance of
        // this fragment, which finds the entry only through this key.
        outState.putParcelable(KEY_SHOT, pendingShot)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The picked agent, the photo handle and the interval survive rotation too
        savedInstanceState?.let { st ->
            st.getStringArrayList(KEY_KINDS)?.let { kinds.clear(); kinds.addAll(it) }
            // BundleCompat reads the typed parcelable on every API level.
            pendingShot = BundleCompat.getParcelable(st, KEY_SHOT, Uri::class.java)
            agentId = st.getString(KEY_AGENT)
            intervalS = st.getInt(KEY_INTERVAL, DEFAULT_INTERVAL)
        }
        ViewCompat.setOnApplyWindowInsetsListener(b.toolbar) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // The status bar height replaces the top padding rather than adding to it, so repeated
            // passes stay stable.
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            insets
        }
        // Both faces keep their own bottom padding plus the navigation bar's
        val setupBottom = b.setup.root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(b.setup.root) { v, insets ->
            val bottom = setupBottom + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }
        val controlsBottom = b.running.controls.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(b.running.controls) { v, insets ->
            val bottom = controlsBottom + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        b.toolbar.menu.add(R.string.app_device_access)
            .setOnMenuItemClickListener { DeviceAccessDialogs.forApp(requireContext(), app, "city_tour"); true }
        b.toolbar.inflateMenu(R.menu.feedback_overflow)
        b.toolbar.setOnMenuItemClickListener { handleFeedbackMenu(it, "City tour") { app.tours.current()?.let { t -> "Tour with ${t.agent}" } } }

        buildSetup()
        buildRunning()
        // Only while STARTED: the compass pump, the periodic listening check, the tour's own
        // changes, and renders
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { runCompassLoop() }
                launch { pollRender() }
                launch { collectTourState() }
                // collect delivers the current value on each restart, so every return to STARTED
                // paints at once. Leaving STARTED cancels this and the loops above together.
                collectDirty()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        askLimit?.cancel()
        speech?.destroy(); speech = null
        // Cleared so the new view's empty containers are filled on the first render instead of
        // being skipped as unchanged.
        agentsKey = ""
        neededKey = ""
        shownTourId = null
        _b = null
    }

    internal fun render() {
        if (_b == null) return
        val tour = app.tours.current()
        // Exactly one face shows at a time.
        b.setup.root.isVisible = tour == null
        b.running.root.isVisible = tour != null
        if (tour == null) {
            // Cleared so the next tour, whatever its id, starts from a blank heading and history.
            shownTourId = null
            renderSetup()
        } else {
            renderRunning(tour)
        }
    }

    // --- Setup face ---------------------------------------------------------

    private fun buildSetup() = b.setup.run {
        kinds.removeAllViews()
        for (k in TourKinds.all) {
            val chip = layoutInflater.inflate(R.layout.tour_chip, kinds, false) as Chip
            chip.text = TourKinds.labels[k] ?: k
            chip.isChecked = this@TourFragment.kinds.contains(k)
            chip.setOnCheckedChangeListener { _, on ->
                if (on) this@TourFragment.kinds.add(k) else this@TourFragment.kinds.remove(k)
                renderStart()
            }
            kinds.addView(chip)
        }

        this@run.intervals.removeAllViews()
        for (sec in TourKinds.intervals) {
            val chip = layoutInflater.inflate(R.layout.tour_chip, intervals, false) as Chip
            // Each chip needs its own id for the group's check(id) to select it.
            chip.id = View.generateViewId()
            chip.text = getString(intervalLabel(sec)); chip.tag = sec
            intervals.addView(chip)
            // Checked only after addView, since the group can select only its own children.
            if (sec == intervalS) intervals.check(chip.id)
        }
        // Set after the initial check, so restoring the interval does not fire it. Clearing every
        // chip leaves intervalS as it was.
        this@run.intervals.setOnCheckedStateChangeListener { group, ids ->
            (ids.firstOrNull()?.let { group.findViewById<View>(it)?.tag } as? Int)?.let { s ->
                intervalS = s; renderIntro()
            }
        }

        addAgent.setOnClickListener { findNavController().navigate(R.id.addAgent) }
        start.setOnClickListener { this@TourFragment.start() }
        renderIntro()
    }

    /**
     * Any other value, including the default of 60, shows the 60-second label.
     */
    private fun intervalLabel(sec: Int) = when (sec) {
        30 -> R.string.tour_interval_30
        120 -> R.string.tour_interval_120
        300 -> R.string.tour_interval_300
        else -> R.string.tour_interval_60
    }

    private fun intervalWord(sec: Int) = getString(
        when (sec) {
            30 -> R.string.tour_interval_word_30
            120 -> R.string.tour_interval_word_120
            300 -> R.string.tour_interval_word_300
            else -> R.string.tour_interval_word_60
        },
    )

    /**
     * Also called from chip listeners, which may fire with no view.
     */
    private fun renderIntro() { _b?.setup?.intro?.text = getString(R.string.tour_intro, intervalWord(intervalS)) }

    private fun renderSetup() { renderAgents(); renderNeeded(); renderStart() }

    /** Only agents that may sit in with a tour. */
    private fun renderAgents(): Unit = b.setup.run {
        val all = app.agents.all()
            .filter { it.allows("tour") && it.allows("interactions") && it.allows("location") && it.allows("speaker") }
            .sortedBy { it.name }
        // Forgotten / unusable-here agent choices simply fall away
        if (agentId != null && all.none { it.id == agentId }) agentId = null
        // One agent is not a choice worth making — that one goes with you
        if (agentId == null && all.size == 1) agentId = all.first().id

        noAgents.isVisible = all.isEmpty()
        addAgent.isVisible = all.isEmpty()
        // Rows are rebuilt only when an agent's id, name or model label, or the choice, changes.
        // For example "a1/Ann/m1|a2/Bo/m2#a2"; picking a1 changes the suffix to "#a1".
        val key = all.joinToString("|") { "${it.id}/${it.name}/${it.modelLabel}" } + "#$agentId"
        if (key == agentsKey) return@run
        agentsKey = key
        agents.removeAllViews()
        for (a in all) {
            val row = TourRowAgentBinding.inflate(layoutInflater, agents, false)
            val on = a.id == agentId
            row.avatar.setAgent(a.name)
            row.name.text = a.name
            row.connection.text = a.modelText(requireContext())
            row.radio.isChecked = on
            // The card's own checked state stays off; the selection shows through the radio, a 2
            // dp stroke and the accessibility delegate below.
            row.root.isChecked = false
            row.root.strokeWidth = if (on) dp(requireContext(), 2) else 0
            row.root.contentDescription = getString(R.string.tour_cd_agent, a.name, a.modelText(requireContext()))
            // The card itself announces as a checkable — it is the reliable interaction
            // target on Talkback, not the radio button inside it
            ViewCompat.setAccessibilityDelegate(row.root, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.isCheckable = true
                    info.isChecked = on
                }
            })
            // The key suffix changes with agentId, so this rebuilds the rows; the full render also
            // refreshes the listening row for the new agent.
            row.root.setOnClickListener { agentId = a.id; renderAgents(); renderStart(); requestRender() }
            agents.addView(row.root)
        }
    }

    /**
     * text 0 means no string resource and action 0 hides the action button; key identifies the row
     * for the rebuild check.
     */
    private data class Need(val key: String, val text: Int, val action: Int, val label: String? = null, val fix: () -> Unit)

    private fun needs(): List<Need> {
        val labels = app.tours.missing()
        val out = ArrayList<Need>()
        // A stopped listener comes first — tapping turns it back on and starts the service
        out += listenerNeed()
        for (label in labels) {
            // Labels are matched as exact strings from missing(); a reworded label falls through
            // to the default row.
            val need = when (label) {
                "Location permission" -> Need(label, R.string.tour_need_location_permission, R.string.tour_fix_allow) { perms.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) }
                "Location switch" -> Need(label, R.string.tour_need_location_switch, R.string.tour_fix_turn_on) { turnOn("location") }
                "Speaker switch" -> Need(label, R.string.tour_need_speaker_switch, R.string.tour_fix_turn_on) { turnOn("speaker") }
                "Interactions switch" -> Need(label, R.string.tour_need_interactions_switch, R.string.tour_fix_turn_on) { turnOn("interactions") }
                "Android's Location setting" -> Need(label, R.string.tour_need_location_setting, R.string.tour_fix_open_settings) { UiActions.tryStart(requireContext(), Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                "Notifications" -> Need(label, R.string.tour_need_notifications, R.string.tour_fix_turn_on) {
                    // Ask while the permission is missing; once granted, notifications can only
                    // be off in the app's notification settings, so open those
                    val ctx = requireContext()
                    if (!granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) {
                        perms.request(Manifest.permission.POST_NOTIFICATIONS)
                    } else UiActions.openAppNotificationSettings(ctx)
                }
                else -> Need(label, 0, 0) { }
            }
            out += if (need.text == 0) Need(label, 0, 0) { } else need
        }
        return out
    }

    /** Whether the chosen agent is actually listening; the fix copies the start prompt right here. */
    private fun listeningNeed(): List<Need> {
        // No row when no agent is chosen or the chosen one has gone.
        val agent = agentId?.let { app.agents.get(it) } ?: return emptyList()
        if (app.tours.listening(agent.id)) return emptyList()
        val name = agent.name
        return listOf(
            Need(
                key = "listening:${agent.id}",
                text = R.string.tour_need_agent_listening,
                action = R.string.tour_fix_copy_prompt,
                label = getString(R.string.tour_need_agent_listening, name),
            ) {
                // The copy names exactly what goes out: the chosen kinds, or "anything" when the
                // person has not narrowed them
                copyStartPrompt(name, TourKinds.all.filter { it in kinds }.ifEmpty { listOf("anything") }, running = false)
            },
        )
    }

    /** Copy one agent's start prompt through UiActions, with the Snackbar confirmation — the
     *  listening fix on the setup face, and the running screen's waiting card. */
    private fun copyStartPrompt(agentName: String, tourKinds: List<String>, running: Boolean) {
        // A detached fragment copies nothing.
        val ctx = context ?: return
        UiActions.copy(ctx, "City tour prompt",
            TourKinds.startPrompt(agentName, address(app).baseUrl, tourKinds, running))
        Snackbar.make(
            b.coordinator, getString(R.string.tour_prompt_copied, agentName),
            Snackbar.LENGTH_SHORT,
        ).show()
    }

    /** A stopped listener blocks the tour; one tap turns it back on, logs that, and starts the service. */
    private fun listenerNeed(): List<Need> {
        if (app.settings.listenerEnabled) return emptyList()
        return listOf(Need("listener", R.string.tour_need_listener, R.string.tour_fix_resume) {
            app.settings.listenerEnabled = true
            app.log.system("audit", "setting", getString(R.string.tour_resumed_audit))
            runCatching { BridgeService.start(requireContext()) }
            requestRender()
        })
    }

    /** Best-available rows that never block Start but say what is off the table. */
    private fun optional(): List<Need> {
        val out = ArrayList<Need>()
        if (!app.settings.isOn("gallery")) out += Need("gallery", R.string.tour_opt_gallery, R.string.tour_fix_turn_on) { turnOn("gallery") }
        if (!app.settings.isOn(MIC_SWITCH)) out += Need("mic_switch", R.string.tour_opt_mic_switch, R.string.tour_fix_turn_on) { turnOn(MIC_SWITCH) }
        if (!granted(requireContext(), Manifest.permission.RECORD_AUDIO)) out += Need("mic", R.string.tour_opt_mic, R.string.tour_fix_allow) { perms.request(Manifest.permission.RECORD_AUDIO) }
        return out
    }

    private fun turnOn(switchKey: String) {
        // A switchable capability goes through UiActions; any other key is written straight to
        // settings.
        val capability = app.registry.switchable().firstOrNull { it.switchKey == switchKey }
        if (capability != null) {
            UiActions.setSwitch(app, capability, true)
            // A switch blocked only by a missing permission asks for that permission right away
            if (capability.blockedReason()?.startsWith("permission:") == true) {
                perms.request(*UiActions.permissionsFor(capability))
            }
        } else {
            app.settings.setOn(switchKey, true)
        }
        requestRender()
    }

    private fun renderNeeded() = b.setup.run {
        val needed = needs() + listeningNeed()
        val best = this@TourFragment.optional()
        // A row list's identity is its keys, e.g. "listener|Location switch#gallery|mic". The
        // visibility flags above are set on every pass, while rows are rebuilt only when this
        // string changes.
        val key = needed.joinToString("|") { it.key } + "#" + best.joinToString("|") { it.key }
        ready.isVisible = needed.isEmpty()
        optionalHeader.isVisible = best.isNotEmpty()
        if (key == neededKey) return@run
        neededKey = key
        fill(this@run.needed, needed, true)
        fill(this@run.optional, best, false)
    }

    private var agentsKey = ""
    private var neededKey = ""

    private fun fill(parent: ViewGroup, items: List<Need>, warn: Boolean) {
        parent.removeAllViews()
        for (n in items) {
            val row = TourRowNeededBinding.inflate(layoutInflater, parent, false)
            // Row text falls back from the preformatted label to the string resource to the bare
            // key.
            row.text.text = n.label ?: n.text.takeIf { it != 0 }?.let { getString(it) } ?: n.key
            // Optional rows swap the layout's icon for an info icon so they do not read as
            // blockers.
            if (!warn) row.icon.apply { setImageResource(R.drawable.ic_info); imageTintList = ColorStateList.valueOf(requireContext().themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)) }
            row.fix.isVisible = n.action != 0
            if (n.action != 0) {
                row.fix.setText(n.action)
                // Talkback reads the fix button as its row's sentence — no orphan "Fix" labels
                row.fix.contentDescription = "${getString(n.action)}: ${row.text.text}"
                row.fix.setOnClickListener { n.fix() }
            }
            parent.addView(row.root)
        }
    }

    private fun renderStart() {
        // Also called from chip listeners and after a start, when the view may be gone.
        _b?.setup?.run {
            val hint = when {
                this@TourFragment.kinds.isEmpty() -> R.string.tour_start_hint_kinds
                agentId == null -> R.string.tour_start_hint_agent
                // A stopped listener blocks Start just like a missing requirement
                app.tours.missing().isNotEmpty() || !app.settings.listenerEnabled -> R.string.tour_start_hint_needed
                else -> null
            }
            start.isEnabled = hint == null && !starting
            startHint.isVisible = hint != null
            hint?.let { startHint.setText(it) }
        }
    }

    /** Re-entry guard: a second tap while a start is in flight must not launch a second one. */
    private var starting = false

    private fun start() {
        val id = agentId ?: return
        val k = TourKinds.all.filter { it in kinds }
        // Set, and Start disabled, before the coroutine begins, so a second tap cannot reach
        // another start.
        starting = true
        renderStart()
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { runCatching { app.tours.start(id, k, intervalS) } }
            // The guard resets even if the view is gone; nothing below may touch the binding then.
            starting = false; if (_b == null) return@launch
            // A started tour needs the service running
            if (ok.isSuccess) runCatching { BridgeService.start(requireContext()) }
            ok.exceptionOrNull()?.let {
                // An exception with no message shows its class name.
                Snackbar.make(b.coordinator, getString(R.string.tour_start_failed, it.message ?: it.javaClass.simpleName), Snackbar.LENGTH_SHORT).show()
            }
            // A direct render switches to the running face without waiting for the next request.
            render()
        }
    }

    // --- Running face -------------------------------------------------------

    /** The compass's live reading (degrees off north) and the phone's own fix. */
    private var liveAzimuth: Double? = null
    private var haveFix = false
    private var accuracyM: Float? = null
    private var lat: Double? = null
    private var lon: Double? = null
    /** The battery part of the stats line, refreshed alongside GPS. */
    private var batteryLine: String? = null

    /** The tour this screen last painted; a different one clears the live heading and history. */
    private var shownTourId: String? = null

    /** Closes a listening window that was left open after [MAX_ASK_MS]. */
    private var askLimit: Job? = null

    /** A bare tap opens a window that closes on the utterance's pause; a push-and-hold keeps
     *  the mic open until release, and release finishes it. */
    private var pressDownAt = 0L
    private var pressStartedListening = false

    private fun buildRunning() = b.running.run {
        history.adapter = said
        ask.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A press while already listening closes the window at once, and its release
                    // must then do nothing more.
                    if (speech?.listening == true) {
                        finishAsk()
                        pressStartedListening = false
                    } else {
                        // False when beginAsk refused or failed, so the matching release has no
                        // window to finish.
                        pressStartedListening = beginAsk()
                        pressDownAt = SystemClock.uptimeMillis()
                    }
                    ask.isPressed = true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    ask.isPressed = false
                    // A press counts as a hold only if it opened the window itself and lasted
                    // HOLD_MS or more. Held 600 ms, the release finishes the ask; held 250 ms, the
                    // window stays open until the pause in speech or MAX_ASK_MS.
                    if (pressStartedListening && SystemClock.uptimeMillis() - pressDownAt >= HOLD_MS) finishAsk()
                    pressStartedListening = false
                }
            }
            // Returning true consumes every touch event, so a finger never produces a click here;
            // the click listener below only runs for accessibility activation.
            true
        }
        // Talkback's activate click: toggles the listening window
        ask.setOnClickListener { if (speech?.listening == true) finishAsk() else beginAsk() }
        type.setOnClickListener { typeDialog() }
        photo.setOnClickListener { startPhoto() }
        pause.setOnClickListener {
            val t = app.tours.current() ?: return@setOnClickListener
            app.tours.setPaused(!t.paused)
        }
        skip.setOnClickListener { app.speaker.skip() }
        end.setOnClickListener { confirmEnd() }
    }

    private fun renderRunning(t: Tour) {
        val running = b.running
        val ctx = requireContext()
        // A different tour must not inherit the previous tour's heading or history.
        if (shownTourId != t.id) {
            shownTourId = t.id
            liveAzimuth = null
            said.submitList(emptyList())
        }
        running.avatar.setAgent(t.agent)
        running.with.text = getString(R.string.tour_with, t.agent)
        running.kindsText.text = t.kinds.joinToString(", ") { TourKinds.labels[it] ?: it }
        // batteryLine is null until the first pump pass, and is then left out of the line.
        running.stats.text = listOf(
            getString(R.string.tour_started, Fmt.time(t.startedAt)),
            distance(t.distanceM),
            resources.getQuantityString(R.plurals.tour_updates, t.ticks, t.ticks),
            resources.getQuantityString(R.plurals.tour_photos_sent, t.photos, t.photos),
            batteryLine,
        ).filterNotNull().joinToString(" \u00b7 ")
        renderHeading(t)
        // Locale.US keeps a dot as the decimal separator on every device; four decimals, e.g.
        // "48.1374, 11.5755".
        val coords = if (lat != null && lon != null) String.format(Locale.US, "%.4f, %.4f", lat, lon) else null
        val acc = accuracyM
        running.accuracy.text = when {
            coords != null && acc != null -> getString(R.string.tour_coords, coords, acc.roundToInt())
            coords != null -> coords
            acc != null -> getString(R.string.tour_accuracy, acc.roundToInt())
            !haveFix -> getString(R.string.tour_no_fix)
            else -> ""
        }
        running.accuracy.isVisible = running.accuracy.text.isNotEmpty()
        running.paused.isVisible = t.paused
        // No agent has picked the tour up after the grace period: offer the start prompt again
        val waiting = !app.tours.pickedUp(t) && System.currentTimeMillis() - t.startedAt > PICKUP_GRACE_MS
        running.waitingCard.isVisible = waiting
        if (waiting) {
            running.waitingText.text = getString(R.string.tour_waiting_agent, t.agent)
            // Rebound on every render so the copied prompt names the current tour's agent and
            // kinds, marked as running.
            running.waitingCopy.setOnClickListener { copyStartPrompt(t.agent, t.kinds, true) }
        }
        running.pause.setText(if (t.paused) R.string.tour_resume else R.string.tour_pause)
        // Audio from another agent does not count as this tour's speech.
        val current = app.speaker.current?.takeIf { it.agentId == t.agentId }
        running.playingLabel.setText(if (current == null && t.caption != null) R.string.tour_last_said else R.string.tour_now_playing)
        val caption = current?.caption?.takeIf { it.isNotBlank() }
            ?: t.caption
            ?: getString(R.string.tour_nothing_playing, t.agent)
        // Assigning only on change avoids resetting the text, and its layout, every two seconds.
        if (running.caption.text.toString() != caption) running.caption.text = caption
        running.skip.isEnabled = current != null
        running.historyEmpty.isVisible = t.said.isEmpty()
        if (said.currentList != t.said) {
            // Follow new lines only when already at the bottom, or when the list was empty
            val atEnd = !running.history.canScrollVertically(1)
            val wasEmpty = said.currentList.isEmpty()
            said.submitList(t.said) {
                // The commit callback runs later, when the view may already be gone.
                val history = _b?.running?.history
                if (history != null && (atEnd || wasEmpty) && t.said.isNotEmpty()) {
                    history.scrollToPosition(t.said.size - 1)
                }
            }
        }
        // A microphone permission revoked mid-window closes that window.
        if (!granted(ctx, Manifest.permission.RECORD_AUDIO) && speech?.listening == true) cancelAsk()
    }

    private fun renderHeading(t: Tour) {
        val running = _b?.running ?: return
        val azimuth = liveAzimuth ?: t.heading
        if (azimuth == null) {
            running.heading.setText(R.string.tour_facing_unknown)
            running.arrow.isVisible = false
            running.headingRow.contentDescription = getString(R.string.tour_facing_unknown)
        } else {
            // 359.6 rounds to 360 and shows as 0, so the degree label always agrees with north.
            val degrees = azimuth.roundToInt() % 360
            val cardinal = Compass.cardinal(azimuth)
            running.heading.text = getString(R.string.tour_facing, cardinal, degrees)
            running.arrow.isVisible = true
            running.arrow.rotation = azimuth.toFloat()
            running.headingRow.contentDescription = getString(R.string.tour_cd_facing, cardinal, degrees)
        }
    }

    private fun distance(m: Double): String =
        if (m < 1000.0) getString(R.string.tour_metres, m.roundToInt())
        else getString(R.string.tour_km, m / 1000.0)

    /** The compass and GPS pump: fresh readings every couple of seconds while a tour runs,
     *  read off the main thread and painted onto the running face. */
    internal suspend fun compassLoop() {
        val locationReader = LocationReader(app)
        while (true) {
            // Only a running tour holds the compass and GPS
            val tour = app.tours.current()
            if (tour != null) {
                val reading = withContext(Dispatchers.IO) { compassReading() }
                val loc = withContext(Dispatchers.IO) { locationReader.compassLoopFix() }
                // A null reading keeps the last heading rather than blanking it.
                liveAzimuth = reading?.azimuthDeg ?: liveAzimuth // a silent sensor refreshes nothing
                haveFix = loc != null
                accuracyM = if (loc != null && loc.hasAccuracy()) loc.accuracy else null
                lat = loc?.latitude
                lon = loc?.longitude
                // Battery reads off the same pump
                val pct = withContext(Dispatchers.IO) { batteryUsedOrNull(tour) }
                // Re-read from the tour manager, since the tour may have changed during the I/O
                // above.
                val charging = app.tours.current()?.charged == true
                batteryLine = when {
                    pct != null -> getString(R.string.tour_battery_used, pct)
                    charging -> getString(R.string.tour_battery_charging)
                    else -> getString(R.string.tour_battery_unknown)
                }
                // Repaint the running face with the fresh readings
                app.tours.current()?.let { if (_b != null) renderRunning(it) }
            }
            // The loop keeps polling every COMPASS_MS with no tour, so a newly started tour gets
            // readings within one period.
            delay(COMPASS_MS)
        }
    }

    // --- Voice ----------------------------------------------------------------

    private fun speechOrNull(): TourSpeech? {
        speech?.let { return it }
        val ctx = requireContext()
        val s = TourSpeech(
            ctx,
            { text ->
                _b?.running?.partial?.apply { isVisible = true; this.text = text }
            },
            ::asked,
        )
        // An unavailable recognizer is not kept, so the next ask tries again.
        if (!s.available()) return null
        speech = s
        return s
    }

    private fun beginAsk(): Boolean {
        // No tour, nothing to ask
        if (app.tours.current() == null) return false
        val ctx = requireContext()
        if (!app.settings.isOn(MIC_SWITCH)) { micOffDialog(); return false }
        if (!granted(ctx, Manifest.permission.RECORD_AUDIO)) {
            perms.request(Manifest.permission.RECORD_AUDIO)
            return false
        }
        val s = speechOrNull()
        // Either failure leads to the typed question, so the button always does something.
        if (s == null || !s.start()) {
            // Never a dead button: say why, and offer the typed question instead
            Snackbar.make(
                b.coordinator, R.string.tour_ask_unavailable, Snackbar.LENGTH_SHORT,
            ).show()
            typeDialog()
            return false
        }
        b.running.ask.apply { setText(R.string.tour_ask_listening); contentDescription = getString(R.string.tour_ask_cd_listening) }
        b.running.partial.apply { text = ""; isVisible = false }
        b.running.ask.announceForAccessibility(getString(R.string.tour_announce_listening))
        // A forgotten window closes, and what was heard becomes a question
        askLimit?.cancel()
        askLimit = viewLifecycleOwner.lifecycleScope.launch {
            delay(MAX_ASK_MS)
            finishAsk()
        }
        return true
    }

    /** Mic switch off: offer to turn it on, or to type the question instead. */
    private fun micOffDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.tour_mic_off_title)
            .setMessage(R.string.tour_mic_off_body)
            .setPositiveButton(R.string.tour_mic_turn_on) { _, _ -> turnOn(MIC_SWITCH) }
            .setNeutralButton(R.string.tour_mic_type_instead) { _, _ -> typeDialog() }
            .setNegativeButton(R.string.tour_cancel, null)
            .show()
    }

    /** Close the window. The final words arrive through [asked]. */
    private fun finishAsk() {
        askLimit?.cancel(); askLimit = null
        // stop keeps the recognizer for the next ask; the heard words come back through asked,
        // which resets the button.
        speech?.stop()
    }

    private fun cancelAsk() {
        askLimit?.cancel(); askLimit = null
        // destroy drops the recognizer, so the next ask builds a new one through speechOrNull.
        speech?.destroy(); speech = null; resetAsk()
    }

    private fun resetAsk() {
        _b?.running?.run {
            ask.setText(R.string.tour_ask); ask.contentDescription = getString(R.string.tour_ask_cd)
            partial.isVisible = false
        }
    }

    private fun asked(text: String?) {
        askLimit?.cancel(); askLimit = null
        resetAsk()
        if (_b == null) return
        // An empty result says so instead of sending nothing silently.
        if (text.isNullOrBlank()) { Snackbar.make(b.coordinator, R.string.tour_ask_heard_nothing, Snackbar.LENGTH_SHORT).show(); return }
        send(text, spoken = true)
    }

    /** Blank text is not a send. */
    private fun send(text: String, spoken: Boolean) {
        val q = text.trim()
        // Whitespace-only input sends nothing and announces nothing.
        if (q.isEmpty()) return
        b.running.ask.announceForAccessibility(getString(R.string.tour_announce_sent))
        viewLifecycleOwner.lifecycleScope.launch { withContext(Dispatchers.IO) { app.tours.ask(q, spoken) } }
    }

    // --- The running screen's buttons -----------------------------------------

    private fun typeDialog() {
        val t = app.tours.current() ?: return
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = getString(R.string.tour_type_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            maxLines = 5
        }
        val frame = FrameLayout(ctx).apply {
            setPadding(dp(ctx, 24), dp(ctx, 8), dp(ctx, 24), 0)
            addView(input)
        }
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(R.string.tour_type_title, t.agent))
            .setView(frame)
            .setPositiveButton(R.string.tour_send) { _, _ -> send(input.text.toString(), spoken = false) }
            .setNegativeButton(R.string.tour_cancel, null)
            .show()
        // Bring the keyboard up with the dialog
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        input.requestFocus()
    }

    private fun startPhoto() {
        val view = view ?: return
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "Sylatro tour ${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Sylatro")
        }
        val shot = runCatching {
            requireContext().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull()
        if (shot == null) {
            Snackbar.make(view, R.string.tour_photo_failed, Snackbar.LENGTH_SHORT).show()
            return
        }
        // Set before the camera launches so the result callback, or a restored instance, knows
        // which entry to keep or delete.
        pendingShot = shot
        // Without the camera permission, ask for it and drop the empty store entry
        val ctx = requireContext()
        // The entry was inserted before this check, so without the permission it has to be deleted
        // again; the next tap starts over with a fresh entry.
        if (!granted(ctx, Manifest.permission.CAMERA)) {
            perms.request(Manifest.permission.CAMERA)
            pendingShot = null
            runCatching { requireContext().contentResolver.delete(shot, null, null) }
            return
        }
        // A launch failure means no camera app is there to take the shot
        runCatching { takePhoto.launch(shot) }.onFailure {
            pendingShot = null
            runCatching { requireContext().contentResolver.delete(shot, null, null) }
            Snackbar.make(view, R.string.tour_photo_no_camera, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun confirmEnd() {
        val t = app.tours.current() ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.tour_end_confirm, t.agent))
            .setPositiveButton(R.string.tour_end) { _, _ ->
                val reason = getString(R.string.tour_end_reason)
                // A window still open is closed before the tour ends, so no question follows the
                // tour out.
                if (speech?.listening == true) cancelAsk()
                viewLifecycleOwner.lifecycleScope.launch { confirmEnd(reason) }
            }
            .setNegativeButton(R.string.tour_cancel, null).show()
    }

    companion object {
        private const val COMPASS_MS = 2_000L
        private const val MIC_SWITCH = "mic"
        private const val KEY_KINDS = "tour_kinds"
        private const val KEY_SHOT = "tour_shot"
        private const val KEY_AGENT = "tour_agent"
        private const val KEY_INTERVAL = "tour_interval"
        /**
         * Matches the fallback label used by intervalLabel and intervalWord.
         */
        private const val DEFAULT_INTERVAL = 60
        /**
         * Periodic render, so an agent starting to listen shows up without any change event.
         */
        private const val LISTEN_CHECK_MS = 5_000L

        /** The longest a listening window stays open: a window left open forever is a
         *  microphone left open forever. */
        private const val MAX_ASK_MS = 30_000L

        /** A hold briefer than this was a tap: the utterance's pause closes the window, not
         *  the release. */
        private const val HOLD_MS = 400L

        /** How long a tour may go without any agent picking it up before the waiting card shows. */
        private const val PICKUP_GRACE_MS = 20_000L
    }
}
