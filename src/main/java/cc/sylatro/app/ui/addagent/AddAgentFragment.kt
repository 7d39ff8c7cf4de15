/*
 * Runs a four-step wizard for adding an agent: a name, a connection kind, environment checks, and
 * then a setup prompt that carries the agent's key. The step number lives in the view model's
 * `step` flow. Buttons and Back only write to that flow, and `render` reacts by showing one
 * section, updating the progress strip and toolbar, and starting step-specific work such as
 * running checks. Separate coroutines collect checks, wait state and key loss while the view is
 * started, and each one redraws only its own part. Step 4 keeps the window secure and records
 * hand-off of the prompt (copy, share, leave) through `vm.acknowledge`, and that decides whether
 * closing must ask first.
 */
package cc.sylatro.app.ui.addagent

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.PersistableBundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RadioButton
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.capability.address
import cc.sylatro.app.core.AgentRegistry
import cc.sylatro.app.core.Connection
import cc.sylatro.app.databinding.AddagentCheckRowBinding
import cc.sylatro.app.databinding.AddagentQrSheetBinding
import cc.sylatro.app.databinding.AddagentTextSheetBinding
import cc.sylatro.app.databinding.FragmentAddAgentBinding
import cc.sylatro.app.power.PowerAccess
import cc.sylatro.app.relay.RelayActivity
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.SecretViews
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.power.PowersFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.launch

/**
 * Add agent: name, connection, checks, then the setup prompt.
 */
class AddAgentFragment : Fragment() {

    /**
     * Scoped to this fragment by `viewModels()`, so the step, name, key and flags outlive view
     * re-creation and configuration changes. Only the views are rebuilt.
     */
    internal val vm: AddAgentViewModel by viewModels()
    /**
     * Set in onCreateView and cleared in onDestroyView. Anything that can run after the view is
     * gone must test it for null before using `b`.
     */
    private var binding: FragmentAddAgentBinding? = null
    /**
     * Throws outside the view lifecycle. For that reason renderChecks, renderPrompt, renderPowers
     * and renderWait check `binding` first instead of going through this getter.
     */
    internal val b get() = binding!!
    /**
     * Settings, the agent list, pairing and the address all come from the activity's application,
     * cast to BridgeApp.
     */
    private val app get() = requireActivity().application as BridgeApp

    // System Back walks the steps instead of leaving at once.
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = onBack()
    }

    /**
     * Raised while the name field is filled from the view model. The TextWatcher then ignores that
     * programmatic text, so it does not overwrite vm.name or clear a pending error.
     */
    private var bindingName = false
    /**
     * Only one bottom sheet is kept open at a time. The reference lets showSheet replace the old
     * sheet and lets onDestroyView dismiss it together with the view.
     */
    private var sheet: BottomSheetDialog? = null
    /**
     * Non-null while the ring animation runs. This makes startPulse a no-op on repeated WAITING
     * renders, and lets stopPulse cancel the animation.
     */
    private var pulse: AnimatorSet? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        s: Bundle?,
    ): View {
        // Not attached to the container here; the fragment manager adds the returned root itself.
        binding = FragmentAddAgentBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both arguments are optional: a missing agentId reads as null and a missing flag reads as
        // false. vm.init receives them before anything reads the view model's state.
        val editAgentId = arguments?.getString("agentId")
        val fromRotate = arguments?.getBoolean("fromRotate") == true
        vm.init(editAgentId, fromRotate)
        // Nothing to show for an agent that no longer exists.
        if (vm.step.value == 4 && vm.agentId != null && !vm.agentExists) {
            findNavController().popBackStack()
            return
        }

        // Make sure the listener is enabled and running.
        if (!vm.step0Done) {
            vm.step0Done = true
            if (!app.settings.listenerEnabled) app.settings.listenerEnabled = true
            if (BridgeService.running == null) runCatching { BridgeService.start(requireContext()) }
        }

        // The key is passed as a lambda, so the helper gets whatever vm.key holds when it calls
        // it, including after a rotation replaces the key.
        SecretViews.hideSecret(b.promptText) { vm.key }

        // Keep the toolbar below the status bar and the content above the
        // keyboard and navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            // Only the toolbar takes the status-bar height. The root's bottom padding uses the
            // combined system-bar and keyboard insets, so the larger of the two wins. The insets
            // are returned unconsumed so children still receive them.
            b.toolbar.updatePadding(top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            v.updatePadding(bottom = bars.bottom)
            insets
        }

        // Tied to the view lifecycle, so the callback is removed with the view. It stays enabled
        // until leave() switches it off, which lets the final pop go through normally.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, back)

        b.toolbar.setNavigationOnClickListener { onClose() }
        b.toolbar.inflateMenu(R.menu.addagent_menu)
        // Both menu actions pass through the trust warning first. Copy key does nothing when there
        // is no key. Unknown ids return false so other handlers may take them.
        b.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.addagent_copy_key -> vm.key?.let { k -> warnFirst { copy(k) } }
                R.id.addagent_pair -> warnFirst { openPairing() }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        // Listeners and initial field values are set up before the collectors start, so the first
        // render finds every view already wired.
        setupName()
        setupConnection()
        setupCheckRows()
        setupPrompt()

        // The on-screen Back never goes below step 1. The button is hidden on step 1 and on step 4
        // anyway.
        b.back.setOnClickListener { vm.step.value = (vm.step.value - 1).coerceAtLeast(1) }
        b.next.setOnClickListener { next() }
        b.doneOutlined.setOnClickListener { done() }
        b.doneFilled.setOnClickListener   { done() }

        // The four collectors are cancelled when the view stops and restarted when it starts, so
        // no drawing happens while the screen is in the background.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ObserveScope(this@AddAgentFragment).observe(this)
            }
        }

        // Cleared before the snackbar is shown, so a re-created view does not announce the resume
        // a second time.
        vm.resumedMinutes?.let { m ->
            vm.resumedMinutes = null
            snack(getString(R.string.addagent_resumed, m))
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a fix screen such as tailscaleSetup lands here, so step 3 re-runs its
        // checks to reflect any change.
        if (vm.step.value == 3) vm.runChecks()
        if (vm.step.value == 4) {
            // Step 4 sets the secure flag again, because onStop may have cleared it while another
            // destination was on top. Powers are redrawn because the powers screens may have
            // changed the agent's level.
            setSecure(true)
            renderPowers()
        }
        // A redeemed pairing code counts as handing the prompt off.
        if (runCatching {
                // Read from the current back-stack entry's saved state. runCatching turns a
                // missing nav controller into null, and only an explicit true counts. Otherwise
                // the open pairing window is asked whether it was redeemed.
                findNavController().currentBackStackEntry?.savedStateHandle?.get<Boolean>("pairRedeemed")
            }.getOrNull() == true) {
            // Guarded so acknowledge runs once, however many times the screen resumes.
            if (!vm.acknowledged) vm.acknowledge()
        } else {
            vm.pairWindow?.let { window ->
                if (window.redeemed && !vm.acknowledged) vm.acknowledge()
            }
        }
        // Redrawn after a possible acknowledgement, because renderWait moves the wait card up once
        // vm.acknowledged is true.
        if (vm.step.value == 4) renderWait(vm.wait.value)
    }

    /**
     * Keeps the window secure while this screen or the pairing code is on top.
     */
    override fun onStop() {
        // Runs after super.onStop. The destination now on top tells whether the user went
        // somewhere that still shows the key.
        super.onStop()
        // With no nav controller the id is null, which matches neither destination, so the flag is
        // cleared.
        val top = runCatching { findNavController().currentDestination?.id }.getOrNull()
        if (top != R.id.addAgent && top != R.id.pairCode) setSecure(false)
    }

    override fun onDestroyView() {
        // Both the animator and the sheet hold views from this binding, so they are released
        // before the binding is dropped. Nulling `pulse` lets the next view build a fresh
        // animation.
        pulse?.cancel(); pulse = null
        sheet?.dismiss(); sheet = null
        super.onDestroyView()
        binding = null
    }

    // ── render ─────────────────────────────────────────────────────────

    internal fun render(step: Int) {
        // The title names the agent after step 1 when the name is not blank. It uses the trimmed
        // name, so "  Helper " gives "Helper".
        b.toolbar.title = if (step != 1 && vm.name.isNotBlank())
            getString(R.string.addagent_title_named, vm.name.trim())
        else getString(R.string.addagent_title)
        // The key actions show only on step 4 with a key. renderPrompt hides them again when the
        // key is gone.
        b.toolbar.menu.findItem(R.id.addagent_copy_key).isVisible = step == 4 && vm.key != null
        b.toolbar.menu.findItem(R.id.addagent_pair).isVisible = step == 4 && vm.key != null

        // Segments with an index below the step are filled. At step 3, segments 0 to 2 get the
        // primary colour and segment 3 stays muted. Only the label at step - 1 is primary and
        // bold.
        val segs = listOf(b.seg1, b.seg2, b.seg3, b.seg4)
        val labels = listOf(b.lab1, b.lab2, b.lab3, b.lab4)
        val primary = requireContext().themeColor(com.google.android.material.R.attr.colorPrimary)
        val muted   = requireContext().themeColor(com.google.android.material.R.attr.colorSurfaceContainerHighest)
        val onSurf  = requireContext().themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)
        // mutate() gives each segment its own drawable state, so tinting one does not recolour
        // other views that share the same background.
        segs.forEachIndexed { i, v -> v.background.mutate().setTint(if (i < step) primary else muted) }
        labels.forEachIndexed { i, v ->
            val active = i == step - 1
            v.setTextColor(if (active) primary else onSurf)
            v.paint.isFakeBoldText = active; v.invalidate()
        }
        // Indexes labels with step - 1, so the step must be in 1..4. Any other value throws here.
        b.progress.contentDescription =
            getString(R.string.addagent_progress_desc, step, labels[step - 1].text)

        b.stepName.isVisible       = step == 1
        b.stepConnection.isVisible = step == 2
        b.stepCheck.isVisible      = step == 3
        b.stepPrompt.isVisible     = step == 4

        // INVISIBLE on step 1 keeps the button's layout space. GONE on step 4 frees it for the
        // done buttons.
        b.back.visibility = when (step) {
            1 -> View.INVISIBLE
            4 -> View.GONE
            else -> View.VISIBLE
        }
        b.next.isVisible = step in 1..3

        // Step 1 enables Next only for a non-blank name, step 2 always enables it, and step 3
        // starts the checks and draws the current results. renderChecks then sets Next from
        // canContinue.
        when (step) {
            1 -> { b.next.setText(R.string.addagent_next); updateNextForName() }
            2 -> {
                b.next.setText(R.string.addagent_next)
                b.next.isEnabled = true
                b.connHeading.text = getString(R.string.addagent_conn_heading, vm.name.trim())
                renderConnection()
            }
            3 -> {
                b.checkHeading.text = getString(R.string.addagent_check_heading, vm.name.trim())
                vm.runChecks()
                renderChecks(vm.checks.value)
            }
            4 -> {
                setSecure(true)
                renderPrompt()
                renderWait(vm.wait.value)
            }
        }
        // Leaving step 4 drops the secure flag and hides both done buttons. Only renderWait shows
        // them again.
        if (step != 4) {
            setSecure(false)
            b.doneOutlined.isVisible = false
            b.doneFilled.isVisible = false
        }
        // Every step starts scrolled to the top.
        b.scroll.scrollTo(0, 0)
    }

    // ── step 1 — Name ──────────────────────────────────────────────────

    private fun setupName() {
        // The field is filled under the guard, so the watcher skips this set.
        bindingName = true; b.nameInput.setText(vm.name); bindingName = false
        b.nameInput.addTextChangedListener(object : TextWatcher {
            // These parameters named `b` shadow the binding getter inside these two empty methods
            // only. afterTextChanged uses the fragment's `b`.
            override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            override fun afterTextChanged(e: Editable?) {
                // For user edits only: the name is stored, and the error is cleared in both the
                // view model and the field, so a re-created view does not bring it back.
                if (bindingName) return
                vm.name = e?.toString().orEmpty()
                vm.nameError = null
                b.nameLayout.error = null
                updateNextForName()
            }
        })
        // Any keyboard action behaves like Next when Next is enabled. It always returns true, so
        // the action is consumed either way.
        b.nameInput.setOnEditorActionListener { _, _, _ ->
            if (b.next.isEnabled) next()
            true
        }
        // Offer only suggested names that no agent uses yet, ignoring case.
        val taken = app.agents.all().map { it.name.lowercase() }.toSet()
        b.suggestions.removeAllViews()
        // A chip click sets the field's text. That fires the watcher, which updates vm.name and
        // the Next button. The cursor is then moved to the end.
        AgentRegistry.SUGGESTIONS.filter { it.lowercase() !in taken }.forEach { preset ->
            b.suggestions.addView(Chip(requireContext()).apply {
                text = preset
                setOnClickListener {
                    b.nameInput.setText(preset)
                    b.nameInput.setSelection(preset.length)
                }
            })
        }
        // The chip row is hidden when every suggestion is already taken.
        b.suggestions.isVisible = b.suggestions.childCount > 0

        // Restores an error left in the view model, for example after createAgent failed and sent
        // the user back here.
        vm.nameError?.let { b.nameLayout.error = it }
    }

    private fun updateNextForName() {
        // Acts only on step 1, because the other steps set Next's enabled state themselves.
        if (vm.step.value == 1) b.next.isEnabled = vm.name.isNotBlank()
    }

    // ── step 2 — Connection ────────────────────────────────────────────

    private fun setupConnection() {
        // The toggle only flips the view model flag and redraws. renderConnection decides whether
        // the extra card shows.
        b.connectionAdvanced.setOnClickListener {
            vm.connectionAdvanced = !vm.connectionAdvanced
            renderConnection()
        }
        // Announce the cards as a single-choice group of radio buttons.
        val cards = listOf(
            b.cardDirect to Connection.DIRECT,
            b.cardRelay to Connection.RELAY,
            b.cardUserspace to Connection.USERSPACE,
        )
        // The delegate reads vm.connection each time a node is built, so the announced checked
        // state follows the latest tap. The item info is row `index`, one row tall, column 0, one
        // column wide, not a heading, and selected when it is the current choice.
        cards.forEachIndexed { index, (card, conn) ->
            card.setOnClickListener { vm.connection = conn; renderConnection() }
            ViewCompat.setAccessibilityDelegate(card, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View, info: AccessibilityNodeInfoCompat,
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = RadioButton::class.java.name
                    info.isCheckable = true
                    info.isChecked = vm.connection == conn
                    info.setCollectionItemInfo(
                        AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                            index, 1, 0, 1, false, vm.connection == conn
                        )
                    )
                }
            })
        }
        // The parent declares a single-selection collection of cards.size rows and one column, so
        // the cards are read as one group.
        ViewCompat.setAccessibilityDelegate(b.connGroup, CardAccessibilityDelegate(cards))
    }

    /**
     * RELAY hides the userspace card and the advanced toggle. Otherwise the userspace card shows
     * when advanced is on or when it is the current choice, so a selected option never disappears.
     * For example, DIRECT with advanced off hides it, while USERSPACE with advanced off keeps it.
     */
    private fun renderConnection() {
        val userspace = vm.connection == Connection.USERSPACE
        val relay = vm.connection == Connection.RELAY

        val ctx = requireContext()
        b.cardUserspace.isVisible = !relay && (vm.connectionAdvanced || userspace)
        b.connectionAdvanced.isVisible = !relay
        listOf(
            b.cardDirect to Connection.DIRECT,
            b.cardRelay to Connection.RELAY,
            b.cardUserspace to Connection.USERSPACE,
        ).forEach { (card, conn) ->
            val checked = vm.connection == conn
            // The selected card gets a 2 dp primary stroke and a container background. The others
            // get a 1 dp outline and the plain surface colour.
            card.isChecked = checked
            card.strokeWidth = ctx.dp(if (checked) 2 else 1)
            card.setStrokeColor(
                ctx.themeColor(
                    if (checked) com.google.android.material.R.attr.colorPrimary
                    else com.google.android.material.R.attr.colorOutlineVariant
                )
            )
            card.setCardBackgroundColor(
                if (checked) ctx.themeColor(com.google.android.material.R.attr.colorPrimaryContainer)
                else ctx.themeColor(com.google.android.material.R.attr.colorSurface)
            )
        }
    }

    // ── step 3 — Check ─────────────────────────────────────────────────

    private fun setupCheckRows() {
        // Switches the listener setting on, tries to start the service (a failure is ignored), and
        // re-runs the checks so the row reflects the result.
        b.checkListener.fix.setOnClickListener {
            app.settings.listenerEnabled = true
            runCatching { BridgeService.start(requireContext()) }
            vm.runChecks()
        }
        // Both network rows open the same setup screen. onResume re-runs the checks when the user
        // comes back.
        b.checkTailscale.fix.setOnClickListener { openTailscale() }
        b.checkPort.fix.setOnClickListener { openTailscale() }
    }

    private fun openTailscale() {
        findNavController().navigate(R.id.tailscaleSetup)
    }

    /**
     * Also called from the collector while other steps are shown, so it draws every row but only
     * changes Next when step 3 is visible.
     */
    fun renderChecks(c: AddAgentViewModel.Checks) {
        if (binding == null) return
        row(b.checkListener, getString(R.string.addagent_check_listener), c.listener,
            getString(R.string.addagent_check_listener_fail), true)
        // The label includes the address when c.ip is known, and otherwise uses the "none" text.
        row(b.checkTailscale,
            c.ip?.let { getString(R.string.addagent_check_tailscale, it) }
                ?: getString(R.string.addagent_check_tailscale_none),
            c.tailscale, getString(R.string.addagent_check_tailscale_fail), true)
        val pLabel = getString(R.string.addagent_check_port, c.portNumber)
        // The reason text depends on the port state: FAIL uses the blocked text, and any other
        // state uses addagent_check_port_fail. row shows a reason only for FAIL or WARN, so WARN
        // is the case that shows the second text. The port row never offers a fix button.
        if (c.port == AddAgentViewModel.Check.FAIL) {
            row(b.checkPort, pLabel, c.port, getString(R.string.addagent_check_port_blocked), false)
        } else {
            row(b.checkPort, pLabel, c.port, getString(R.string.addagent_check_port_fail), false)
        }

        // Next is enabled from canContinue. A port WARN relabels it as continue anyway.
        if (vm.step.value == 3) {
            b.next.isEnabled = c.canContinue
            b.next.setText(
                when {
                    c.port == AddAgentViewModel.Check.WARN -> R.string.addagent_continue_anyway
                    else -> R.string.addagent_next
                }
            )
        }
    }

    /**
     * Shows a spinner for PENDING and an icon for every other state. The PENDING icon mapping is
     * set even though the icon is hidden then.
     */
    private fun row(
        r: AddagentCheckRowBinding,
        label: String, state: AddAgentViewModel.Check, reason: String,
        fix: Boolean,
    ) {
        val ctx = requireContext()
        r.label.text = label
        r.spinner.isVisible = state == AddAgentViewModel.Check.PENDING
        r.icon.isVisible = state != AddAgentViewModel.Check.PENDING
        val (icon, tintAttr) = when (state) {
            AddAgentViewModel.Check.OK -> R.drawable.ic_check to R.attr.colorSuccess
            AddAgentViewModel.Check.FAIL -> R.drawable.ic_error to
                com.google.android.material.R.attr.colorError
            AddAgentViewModel.Check.WARN -> R.drawable.ic_warning to
                com.google.android.material.R.attr.colorOnSecondaryContainer
            AddAgentViewModel.Check.PENDING -> R.drawable.ic_check to
                com.google.android.material.R.attr.colorOnSurfaceVariant
        }
        r.icon.setImageResource(icon)
        r.icon.imageTintList = ColorStateList.valueOf(ctx.themeColor(tintAttr))
        // A reason shows only for FAIL or WARN. The fix button needs both `fix` and FAIL.
        val showReason = state == AddAgentViewModel.Check.FAIL
            || state == AddAgentViewModel.Check.WARN
        r.reason.isVisible = showReason
        r.reason.text = reason
        r.fix.isVisible = fix && state == AddAgentViewModel.Check.FAIL

        // WARN rows get a rounded 12 dp tinted background and matching text. Every other state
        // resets the background and colours, so a row that leaves WARN loses its tint.
        if (state == AddAgentViewModel.Check.WARN) {
            r.root.background = GradientDrawable().apply {
                cornerRadius = ctx.dp(12).toFloat()
                setColor(ctx.themeColor(
                    com.google.android.material.R.attr.colorSecondaryContainer))
            }
            val tone = ctx.themeColor(
                com.google.android.material.R.attr.colorOnSecondaryContainer)
            r.label.setTextColor(tone); r.reason.setTextColor(tone)
        } else {
            r.root.background = null
            r.label.setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurface))
            r.reason.setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
        }

        // The spoken text joins label, state and, when shown, the reason. For example: "Listener,
        // failed. Not running".
        val stateWord = getString(when (state) {
            AddAgentViewModel.Check.OK -> R.string.addagent_state_ok
            AddAgentViewModel.Check.FAIL -> R.string.addagent_state_fail
            AddAgentViewModel.Check.WARN -> R.string.addagent_state_warn
            AddAgentViewModel.Check.PENDING -> R.string.addagent_state_pending
        })
        r.texts.contentDescription =
            label + ", " + stateWord + if (showReason) ". $reason" else ""
    }

    // ── navigation ──────────────────────────────────────────────────────

    fun next() {
        // Step 1 stays put with the error shown when validation fails. Otherwise the keyboard is
        // hidden and step 2 opens.
        when (vm.step.value) {
            1 -> {
                if (!vm.validateName()) { b.nameLayout.error = vm.nameError; return }
                b.nameLayout.error = null
                hideKeyboard()
                vm.step.value = 2
            }
            2 -> {
                // Relay setup happens in its own activity, seeded with the trimmed name. The step
                // does not change, so coming back shows step 2 again.
                if (vm.connection == Connection.RELAY) {
                    startActivity(
                        Intent(requireContext(), RelayActivity::class.java)
                            .putExtra("suggested_name", vm.name.trim())
                    )
                } else {
                    vm.step.value = 3
                }
            }
            3 -> {
                // Does nothing unless the current checks allow continuing, even if Next is
                // pressed.
                if (!vm.checks.value.canContinue) return
                if (!vm.createAgent()) {
                    // Creation failed: go back to the name step and show why.
                    vm.step.value = 1
                    b.nameLayout.error = vm.nameError
                    return
                }
                // Only reached after createAgent succeeds, so step 4 always has an agent id behind
                // it.
                vm.step.value = 4
            }
        }
    }

    /** System Back steps back through 2 and 3, leaves from 1 and closes from the prompt. */
    private fun onBack() {
        // Step 1 leaves, steps 2 and 3 go one step back, and any other step goes through the close
        // confirmation.
        when (vm.step.value) {
            1 -> leave()
            2, 3 -> vm.step.value = vm.step.value - 1
            else -> onClose()
        }
    }

    /**
     * Close = leave, unless the prompt exists and has not been handed off,
     * in which case ask first.
     */
    private fun onClose() {
        // Asks only on step 4 with a key that has not been handed off. Copy goes through the trust
        // warning and then copies the whole prompt without a snackbar and leaves. Cancelling the
        // warning copies nothing and stays. Stay closes the dialog, and Leave exits without
        // copying.
        if (vm.step.value == 4 && vm.key != null && !vm.acknowledged) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.addagent_leave_title)
                .setMessage(R.string.addagent_leave_body)
                .setPositiveButton(R.string.addagent_leave_copy) { _, _ ->
                    warnFirst { copy(vm.prompt.orEmpty(), quiet = true); leave() }
                }
                .setNegativeButton(R.string.addagent_leave_stay, null)
                .setNeutralButton(R.string.addagent_leave) { _, _ -> leave() }
                .show()
        } else leave()
    }

    /**
     * Both done buttons take the same path as the close icon, including the confirmation.
     */
    private fun done() = onClose()

    private fun leave() {
        // Leaving from step 4 counts as acknowledgement even when nothing was copied.
        if (vm.step.value == 4) vm.acknowledge()
        hideKeyboard()
        setSecure(false)
        // Disabled before popping, so this callback no longer intercepts Back. When there is
        // nothing to pop, the whole activity finishes.
        back.isEnabled = false
        if (!findNavController().popBackStack()) requireActivity().finish()
    }

    // ── step 4 — Prompt ─────────────────────────────────────────────────

    private fun setupPrompt() {
        // The expanded flag lives in the view model, so it survives re-creation. It is applied
        // once here so the initial layout matches it.
        b.expandPrompt.setOnClickListener {
            vm.promptExpanded = !vm.promptExpanded
            renderPromptExpansion()
        }
        renderPromptExpansion()
        b.copyPrompt.setOnClickListener {
            // The button copies the full prompt, while the toolbar item copies only the key. Both
            // pass through the trust warning.
            vm.prompt?.let { p -> warnFirst { copy(p) } }
        }
        b.share.setOnClickListener    { warnFirst { share() } }
        b.qr.setOnClickListener       { warnFirst { showQr() } }
        b.troubleshoot.setOnClickListener { showTroubleshooting() }
        setupPowers()
        // After confirmation the key is rotated and step 4 is redrawn directly, without waiting
        // for a flow emission.
        b.keyGoneRotate.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(getString(R.string.agents_rotate_body, vm.name))
                .setPositiveButton(R.string.agents_rotate_confirm) { _, _ ->
                    vm.rotate(); render(4)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    fun renderPrompt() {
        if (binding == null || vm.step.value != 4) return
        // The prompt section is replaced by the key-gone notice when the flag is set or no key is
        // held.
        val keyGone = vm.keyGone.value || vm.key == null
        b.keyGone.isVisible = keyGone
        b.promptSection.isVisible = !keyGone
        // The wait card needs an agent id, because waiting only makes sense for a created agent.
        b.waitCard.isVisible = vm.agentId != null
        renderPowers()
        b.toolbar.menu.findItem(R.id.addagent_copy_key).isVisible = !keyGone
        b.toolbar.menu.findItem(R.id.addagent_pair).isVisible = !keyGone
        if (keyGone) return

        b.promptIntro.text =
            getString(R.string.addagent_prompt_intro, vm.name.trim())
        // The QR button is hidden for the USERSPACE connection.
        b.qr.isVisible = vm.connection != Connection.USERSPACE
        // The prompt is refreshed before it is read. If it is still null, the previous text stays
        // in place.
        vm.refreshPrompt()
        val prompt = vm.prompt ?: return

        // Highlight the whole line that holds the key.
        val span = SpannableString(prompt)
        vm.key?.let { key ->
            val at = prompt.indexOf(key)
            if (at >= 0) {
                val start = prompt.lastIndexOf('\n', at).let { if (it < 0) 0 else it + 1 }
                val end = prompt.indexOf('\n', at).let { if (it < 0) prompt.length else it }
                val ctx = requireContext()
                span.setSpan(BackgroundColorSpan(
                    ctx.themeColor(com.google.android.material.R.attr.colorSecondaryContainer)),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(ForegroundColorSpan(
                    ctx.themeColor(com.google.android.material.R.attr.colorOnSecondaryContainer)),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        b.promptText.text = span
        renderPromptExpansion()
    }

    /**
     * Collapsed shows 3 lines with an ellipsis and a wrapping scroll area. Expanded shows every
     * line in a scroll area fixed at 45% of the screen height, so a 2000 px screen gives 900 px.
     * Collapsing also scrolls back to the top.
     */
    private fun renderPromptExpansion() {
        val expanded = vm.promptExpanded
        b.promptText.maxLines = if (expanded) Int.MAX_VALUE else 3
        b.promptText.ellipsize = if (expanded) null else TextUtils.TruncateAt.END
        b.promptScroll.updateLayoutParams<ViewGroup.LayoutParams> {
            height = if (expanded) (resources.displayMetrics.heightPixels * 0.45f).toInt()
            else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        b.promptFade.isVisible = expanded
        b.expandPrompt.setText(
            if (expanded) R.string.addagent_prompt_collapse else R.string.addagent_prompt_expand)
        if (!expanded) b.promptScroll.scrollTo(0, 0)
    }

    // ── Powers ──────────────────────────────────────────────────────────

    private fun isMaximum() =
        vm.agentId?.let { PowerAccess(app).isMaximum(it) } == true

    /**
     * Without an agent id the power button does nothing. At maximum it opens the powers screen for
     * this agent. Otherwise it asks through PowersFragment and redraws once confirmed.
     */
    private fun setupPowers() {
        with(b.powers) {
            maxPower.setOnClickListener {
                val id = vm.agentId ?: return@setOnClickListener
                if (isMaximum()) findNavController().navigate(
                    R.id.powers, bundleOf("agentId" to id),
                ) else PowersFragment.confirmMaximum(this@AddAgentFragment, id) { renderPowers() }
            }
            // At maximum this asks to turn everything off and then redraws. Otherwise it opens the
            // features screen.
            keepLimited.setOnClickListener {
                if (isMaximum()) PowersFragment.confirmAllOff(this@AddAgentFragment) { renderPowers() }
                else findNavController().navigate(R.id.features)
            }
        }
    }

    private fun renderPowers() {
        // Checks the binding because onResume can call this, and it checks isMaximum again on each
        // call, so the texts follow changes made on other screens.
        if (binding == null) return
        with(b.powers) {
            root.isVisible = vm.agentId != null
            val name = vm.name.trim()
            val max = isMaximum()
            powersHeading.text = getString(
                if (max) R.string.power_has_max else R.string.power_next_heading, name)
            powersBody.text = getString(
                if (max) R.string.power_has_max_body else R.string.power_next_body, name)
            maxPower.setText(
                if (max) R.string.power_max_review else R.string.power_max)
            maxPower.setIconResource(
                if (max) R.drawable.ic_check else R.drawable.ic_bolt)
            keepLimited.setText(
                if (max) R.string.power_switch_limited else R.string.power_keep_limited)
        }
    }

    // ── the wait ────────────────────────────────────────────────────────

    fun renderWait(w: AddAgentViewModel.Wait) {
        // Ignored unless the view exists and step 4 is showing, even though the flow keeps
        // emitting on other steps.
        if (binding == null || vm.step.value != 4) return
        val ctx = requireContext()
        val name = vm.name.trim()
        val arrived = w.kind == AddAgentViewModel.WaitKind.CONNECTED
        // Move the wait card to the top once connected or acknowledged.
        elevateWaiting(arrived || vm.acknowledged)
        // The filled Done button only once connected.
        b.doneOutlined.isVisible = !arrived
        b.doneFilled.isVisible   = arrived
        // WAITING pulses with the secondary colours, CONNECTED shows a check and the last call,
        // and NO_CALL shows an info icon with the troubleshooting link.
        when (w.kind) {
            AddAgentViewModel.WaitKind.WAITING -> {
                b.waitCard.setCardBackgroundColor(ctx.themeColor(
                    com.google.android.material.R.attr.colorSecondaryContainer))
                val tone = ctx.themeColor(
                    com.google.android.material.R.attr.colorOnSecondaryContainer)
                b.waitTitle.setTextColor(tone); b.waitSub.setTextColor(tone)
                b.waitTitle.text = getString(R.string.addagent_waiting, name)
                b.waitSub.text = getString(R.string.addagent_waiting_sub)
                b.waitSub.setTextAppearance(
                    com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
                b.waitSub.setTextColor(tone) // re-apply after setTextAppearance
                b.pulseDot.isVisible = true; b.pulseRing.isVisible = true
                b.waitIcon.isVisible = false; b.troubleshoot.isVisible = false
                startPulse()
            }
            AddAgentViewModel.WaitKind.CONNECTED -> {
                stopPulse()
                b.waitCard.setCardBackgroundColor(ctx.themeColor(
                    R.attr.colorSuccessContainer))
                val okTone = ctx.themeColor(R.attr.colorOnSuccessContainer)
                b.waitTitle.setTextColor(okTone); b.waitSub.setTextColor(okTone)
                b.waitTitle.text = getString(R.string.addagent_connected, name)
                val e = w.entry
                b.waitSub.isVisible = e != null
                if (e != null) {
                    b.waitSub.text = listOf(
                        "${e.method.orEmpty()} ${e.endpoint.orEmpty()}".trim().takeIf { it.isNotEmpty() },
                        e.durationMs?.let { "$it ms" },
                        e.sourceIp,
                    ).filterNotNull().joinToString(" · ")
                    b.waitSub.setTextAppearance(R.style.TextAppearance_Sylatro_Mono)
                    b.waitSub.setTextColor(okTone) // re-apply after setTextAppearance
                }
                b.pulseDot.isVisible = false; b.pulseRing.isVisible = false
                b.waitIcon.isVisible = true
                b.waitIcon.setImageResource(R.drawable.ic_check)
                b.waitIcon.imageTintList = ColorStateList.valueOf(okTone)
                b.troubleshoot.isVisible = false
            }
            AddAgentViewModel.WaitKind.NO_CALL -> {
                stopPulse()
                b.waitCard.setCardBackgroundColor(ctx.themeColor(
                    com.google.android.material.R.attr.colorSurfaceContainer))
                b.waitTitle.setTextColor(ctx.themeColor(
                    com.google.android.material.R.attr.colorOnSurface))
                b.waitTitle.text = getString(R.string.addagent_no_call)
                b.waitSub.isVisible = false
                b.pulseDot.isVisible = false; b.pulseRing.isVisible = false
                b.waitIcon.isVisible = true
                b.waitIcon.setImageResource(R.drawable.ic_info)
                b.waitIcon.imageTintList = ColorStateList.valueOf(ctx.themeColor(
                    com.google.android.material.R.attr.colorOnSurfaceVariant))
                b.troubleshoot.isVisible = true
            }
        }
        // NO_CALL, or CONNECTED without an entry, hides the subtitle. This restores it when the
        // card returns to WAITING.
        if (w.kind == AddAgentViewModel.WaitKind.WAITING) b.waitSub.isVisible = true
    }

    /**
     * Moves the wait card to the top of its column; does nothing once it
     * is there or when not asked to.
     */
    private fun elevateWaiting(elevate: Boolean) {
        // The card only ever moves up, and only once. Once it sits at index 0, later calls return
        // early.
        if (!elevate) return
        val column = b.waitCard.parent as ViewGroup
        if (column.indexOfChild(b.waitCard) == 0) return
        column.removeView(b.waitCard)
        // When the card moves to the first position, its top margin is cleared and a 16 dp bottom
        // margin separates it from the content now below it.
        val params = b.waitCard.layoutParams
        (params as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = 0; it.bottomMargin = requireContext().dp(16)
        }
        b.waitCard.layoutParams = params
        column.addView(b.waitCard, 0)
        // Scroll up so the moved card is in view.
        b.scroll.post { binding?.scroll?.smoothScrollTo(0, 0) }
    }

    private fun startPulse() {
        // A running pulse is left alone. When animations are off system-wide, the ring is hidden
        // and no animator is created.
        if (pulse != null) return
        if (!ValueAnimator.areAnimatorsEnabled()) {
            b.pulseRing.isVisible = false; return
        }
        val ring = b.pulseRing
        // Every 2400 ms the ring grows from 1 to 1.35 times its size while fading from 0.3 to 0.
        // The infinite repeat is set on each child animator.
        val scaleX = ObjectAnimator.ofFloat(ring, View.SCALE_X, 1f, 1.35f)
        val scaleY = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 1f, 1.35f)
        val alpha = ObjectAnimator.ofFloat(ring, View.ALPHA, 0.3f, 0f)
        listOf(scaleX, scaleY, alpha).forEach { it.repeatCount = ValueAnimator.INFINITE; it.duration = 2400 }
        pulse = AnimatorSet().apply {
            playTogether(scaleX, scaleY, alpha)
            interpolator = AccelerateDecelerateInterpolator(); start()
        }
    }

    /**
     * Also nulls the field, so the next WAITING render starts a new pulse.
     */
    private fun stopPulse() { pulse?.cancel(); pulse = null }

    // ── handoff ─────────────────────────────────────────────────────────

    /** Shows the trust warning once before the first copy, share, QR or pairing. */
    private fun warnFirst(then: () -> Unit) {
        // trustWarned is stored in the view model, so the warning shows once per view model.
        // Cancelling drops the action entirely.
        if (vm.trustWarned) { then(); return }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.addagent_trust_title)
            .setMessage(R.string.addagent_trust_body)
            .setPositiveButton(R.string.addagent_trust_confirm) { _, _ ->
                vm.trustWarned = true; then()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Copies as sensitive clipboard content; copying counts as handing the prompt off.
     */
    private fun copy(prompt: String, quiet: Boolean = false) {
        // An empty prompt, or a missing clipboard service, returns before anything is copied or
        // acknowledged.
        if (prompt.isEmpty()) return
        val cm = requireContext().getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(ClipData.newPlainText("Sylatro setup prompt", prompt).apply {
            description.extras = PersistableBundle().apply {
                // EXTRA_IS_SENSITIVE asks the system to hide the clip's content in clipboard
                // previews.
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        })
        vm.acknowledge()
        // Redrawn immediately, so the wait card moves to the top as soon as the prompt is handed
        // off.
        renderWait(vm.wait.value)
        if (!quiet) snack(getString(R.string.addagent_copied, vm.name.trim()))
    }

    private fun share() {
        // Without a prompt, nothing is shared or acknowledged.
        val prompt = vm.prompt ?: return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, prompt)
            putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.addagent_share_subject, vm.name.trim()))
        }
        // Sharing counts as handing the prompt off, like copying.
        vm.acknowledge(); renderWait(vm.wait.value)
        // The acknowledgement happens before the chooser opens, whether or not a target is picked.
        startActivity(Intent.createChooser(send, getString(R.string.addagent_share_title)))
    }

    private fun showQr() {
        // Without a QR payload, no sheet opens. The code is drawn at 264 dp.
        val payload = vm.qrPayload ?: return
        val ctx = requireContext()
        val sheet = AddagentQrSheetBinding.inflate(layoutInflater)
        val size = ctx.dp(264)
        sheet.qr.setImageBitmap(qrBitmap(payload, size))
        sheet.qr.contentDescription = getString(R.string.addagent_qr_desc, vm.name.trim())
        showSheet(sheet.root)
    }

    private fun qrBitmap(payload: String, size: Int): Bitmap {
        // Encoded with a four-module quiet zone and medium error correction. Pixels are filled row
        // by row: with width 300, index 601 maps to x 1, y 2.
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, mapOf(
            EncodeHintType.MARGIN to 4,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        ))
        val dark = ContextCompat.getColor(requireContext(), R.color.qr_dark)
        val light = ContextCompat.getColor(requireContext(), R.color.qr_light)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) dark else light
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    private fun showTroubleshooting() {
        val sheet = AddagentTextSheetBinding.inflate(layoutInflater)
        sheet.title.text = getString(R.string.addagent_troubleshooting)
        // The text depends on the connection. The non-userspace text includes the current base URL
        // from app.address().
        sheet.body.text = if (vm.connection == Connection.USERSPACE)
            getString(R.string.addagent_trouble_userspace)
        else getString(R.string.addagent_trouble_direct, app.address().baseUrl)
        showSheet(sheet.root)
    }

    private fun showSheet(content: View) {
        // Any earlier sheet is closed first. The dialog has its own window, so it needs its own
        // secure flag separate from the activity's.
        sheet?.dismiss()
        sheet = BottomSheetDialog(requireContext()).apply {
            setContentView(content)
            // No screenshots of the sheet either.
            window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            show()
        }
    }

    // ── pairing ─────────────────────────────────────────────────────────

    private fun openPairing() {
        // Needs both an agent id and a key. The window is kept in the view model so onResume can
        // check whether it was redeemed.
        val id = vm.agentId ?: return
        val key = vm.key ?: return
        vm.pairWindow = app.pairing.open(id, vm.name.trim(), key)
        findNavController().navigate(R.id.pairCode)
    }

    /**
     * Turns FLAG_SECURE on the activity window on or off.
     */
    private fun setSecure(on: Boolean) {
        // Does nothing when the fragment has no activity.
        activity?.window?.run {
            if (on) addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Anchored to the bottom bar, so the snackbar appears above the buttons.
     */
    internal fun snack(text: String) {
        Snackbar.make(b.root, text, Snackbar.LENGTH_LONG)
            .setAnchorView(b.bottomBar).show()
    }

    private fun hideKeyboard() {
        // Hides the keyboard through the insets controller. Without a view, it does nothing.
        view?.let { v ->
            ViewCompat.getWindowInsetsController(v)?.hide(WindowInsetsCompat.Type.ime())
        }
    }
}
