/*
 * Shows and edits one agent, chosen by the "agentId" argument. bindAgent reads the agent from
 * app.agents and fills every view. It runs again when the registry reports a change, every 30
 * seconds while started, and after some dialogs. loadLog fills the stats tiles and the
 * recent-activity list on the IO dispatcher, and it runs again after each burst of log appends.
 * Edits from switches, dialogs and the notes field go back through app.agents, app.callbacks, the
 * relay store or the vault, and most of them are written to the audit log. onViewCreated must set
 * agentId before any of this runs.
 */
package cc.sylatro.app.ui.agents

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.core.Agent
import cc.sylatro.app.core.CallbackRules
import cc.sylatro.app.core.Connection
import cc.sylatro.app.databinding.AgentsRenameDialogBinding
import cc.sylatro.app.databinding.FragmentAgentDetailBinding
import cc.sylatro.app.power.PowerAccess
import cc.sylatro.app.relay.RelayActivity
import cc.sylatro.app.relay.RelayStore
import cc.sylatro.app.ui.adb.RevokeSuperPowersDialog
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.modelText
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.feedback.handleFeedbackMenu
import cc.sylatro.app.ui.power.PowersFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Detail page for one agent: identity, switches, notes, callback, powers and
 * recent activity. Every change goes through [cc.sylatro.app.core.AgentRegistry]
 * and is audit-logged.
 */
class AgentDetailFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. Code that can run after the view is gone
     * (posted runnables, coroutines) checks this field for null before it touches views.
     */
    private var _binding: FragmentAgentDetailBinding? = null
    /**
     * Throws outside the view's lifetime, so only call it where the view is known to exist.
     */
    private val b get() = _binding!!

    /**
     * Resolved through requireActivity on each access, so it throws if the fragment is not
     * attached.
     */
    private val app get() = requireActivity().application as BridgeApp
    /**
     * Assigned in onViewCreated before the coroutines that call loadLog start, so submitList never
     * sees it uninitialised.
     */
    private lateinit var activityAdapter: AgentActivityAdapter
    /**
     * Null until onViewCreated reads the argument. Most methods use agentId!!, so they rely on
     * onViewCreated having got past its early return.
     */
    internal var agentId: String? = null

    /** Last notes value written, to avoid rewriting identical text on focus loss. */
    private var savedNotes: String? = null
    /**
     * Registry listener. It posts to the view's queue so binding runs on the main thread after the
     * current work. The work is dropped when there is no view, or when the binding has been
     * cleared by the time the post runs. The same lambda instance is kept in a field so that
     * removeListener can match it.
     */
    private val agentsChanged: () -> Unit = {
        view?.post { if (_binding != null) bindAgent() }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        _binding = FragmentAgentDetailBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        agentId = requireArguments().getString("agentId")
        // A missing id or a deleted agent closes the page and returns before any listener, menu or
        // coroutine is wired up.
        if (agentId == null || app.agents.get(agentId!!) == null) {
            findNavController().popBackStack()
            return
        }

        // The status-bar top inset pads the toolbar. The larger of the navigation-bar and keyboard
        // bottom insets pads the root, so the content stays above the keyboard. The insets are
        // returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            b.toolbar.setPadding(
                b.toolbar.paddingLeft, top, b.toolbar.paddingRight, b.toolbar.paddingBottom,
            )
            val bottom = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime(),
            ).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }
        // Both menus are inflated into the same toolbar, so their items merge into one menu.
        b.toolbar.inflateMenu(R.menu.agents_detail_menu)
        b.toolbar.inflateMenu(R.menu.feedback_overflow)

        // Only rename is handled here. Every other item goes to handleFeedbackMenu, whose context
        // lambda gives "Agent: <name>", or null once the agent is gone.
        b.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.agents_rename -> { rename(); true }
                else -> handleFeedbackMenu(this, item, "Agent detail") { agent()?.name?.let { "Agent: $it" } }
            }
        }

        // A tap on any row and the See all button both open the activity screen filtered by this
        // agent's id. The adapter callback ignores which row was tapped.
        activityAdapter = AgentActivityAdapter {
            findNavController().navigate(R.id.activity, bundleOf("agentId" to agentId))
        }
        b.activityList.adapter = activityAdapter
        b.seeAll.setOnClickListener {
            findNavController().navigate(R.id.activity, bundleOf("agentId" to agentId))
        }
        // Lists every module except the always-allowed ones. The checked array is prefilled from
        // allows() and changed in place by the multi-choice callback, and Save reads it back. For
        // example, with modules A, B and C where B is always allowed, the dialog shows A and C,
        // and ticking only C saves {C}.
        b.capabilityPermissions.setOnClickListener {
            val a = agent() ?: return@setOnClickListener
            val mods = app.registry.modules.filter { it.id !in Agent.ALWAYS_ALLOWED }
            val checked = mods.map { a.allows(it.id) }.toBooleanArray()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Permissions for ${a.name}")
                .setMultiChoiceItems(
                    mods.map { it.title }.toTypedArray(), checked,
                ) { _, i, on -> checked[i] = on }
                .setPositiveButton("Save") { _, _ ->
                    val grants = mods.indices.filter { checked[it] }.map { mods[it].id }.toSet()
                    // Save stores exactly the ticked ids, which can be an empty set. "Allow all
                    // capabilities" passes null instead.
                    updateGrants(grants)
                }
                .setNeutralButton("Allow all capabilities") { _, _ -> updateGrants(null) }
                .setNegativeButton("Cancel", null)
                .show()
        }
        b.powersCard.setOnClickListener {
            val a = agent() ?: return@setOnClickListener
            // Index 1 is the maximum item and index 0 is the limited item, in the order the array
            // below lists them.
            val selected = if (PowerAccess(app).isMaximum(a.id)) 1 else 0
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.power_heading, a.name))
                .setSingleChoiceItems(
                    arrayOf(
                        getString(R.string.power_limited) + "\n" + getString(R.string.power_limited_desc),
                        getString(R.string.power_maximum) + "\n" + getString(R.string.power_maximum_desc),
                    ),
                    selected,
                ) { dialog, which ->
                    dialog.dismiss()
                    // Maximum needs its own confirmation; limited goes to the per-capability grants.
                    if (which == 1) {
                        PowersFragment.confirmMaximum(this, a.id)
                    } else {
                        // Reuses the capability button's listener, so choosing limited opens the
                        // same per-capability grants dialog.
                        b.capabilityPermissions.performClick()
                    }
                }
                .setNeutralButton(R.string.settings_everything_off) { _, _ ->
                    PowersFragment.confirmAllOff(this) { bindAgent() }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        b.rotate.setOnClickListener { confirmRotate() }
        b.remove.setOnClickListener { confirmRemove() }
        // Setting isChecked in code also fires this listener, so bindingSwitch filters those calls
        // out. update returns null when the agent is gone, and then nothing is logged.
        b.fixerMode.setOnCheckedChangeListener { _, on ->
            if (!bindingSwitch) {
                val a = app.agents.update(agentId!!) { it.copy(fixer = on) } ?: return@setOnCheckedChangeListener
                app.log.system("audit", "agent", getString(if (on) R.string.agents_fixer_on_log else R.string.agents_fixer_off_log, a.name))
            }
        }
        b.superPowers.setOnCheckedChangeListener { _, on ->
            if (!bindingSwitch) {
                val a = app.agents.update(agentId!!) { it.copy(superPowers = on) } ?: return@setOnCheckedChangeListener
                app.log.system("audit", "agent", getString(if (on) R.string.agents_super_on_log else R.string.agents_super_off_log, a.name))
                // Keeps the revoke button in step with the switch at once, as bindAgent does when
                // it runs later.
                b.revokeSuper.isVisible = on
            }
        }
        b.revokeSuper.setOnClickListener {
            RevokeSuperPowersDialog.show(this) { bindAgent() }
        }
        // Saves as soon as the field loses focus. onPause covers leaving the page while the field
        // still has focus.
        b.notes.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) saveNotes() }

        b.callbackSet.setOnClickListener { askCallbackUrl() }
        b.callbackRemove.setOnClickListener { confirmRemoveCallback() }
        // Binds once before the listener is registered. Later changes arrive through
        // agentsChanged.
        bindAgent()
        app.agents.addListener(agentsChanged)

        // Only while visible: the log-driven refresh and the 30 s fallback tick
        // stop when this page is backgrounded.
        viewLifecycleOwner.lifecycleScope.launch {
            // The block starts at STARTED and is cancelled when the view drops below it, then
            // starts again on the next start. Both child coroutines stop and restart together.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // collectLatest cancels a late debounced load when the log advances again.
                    app.log.latestId.collectLatest {
                        delay(300) // coalesce a burst of appends
                        // loadLog launches its own coroutine in the view's lifecycle scope. Once
                        // it is called, a newer id no longer cancels that load, only the wait
                        // before the next one.
                        loadLog()
                    }
                }
                launch {
                    // Fallback tick keeps the relative "last used" time fresh.
                    while (true) {
                        // Same delay as the imported one, written with its full name. It does not
                        // replace the log-driven loadLog; it only rebinds the agent.
                        kotlinx.coroutines.delay(30_000)
                        bindAgent()
                    }
                }
            }
        }
    }

    /**
     * Needed because leaving the page does not always move focus away from the notes field.
     */
    override fun onPause() {
        super.onPause()
        // Notes save when you leave, not only when the focus changes. Guarded
        // because the binding may already be gone.
        if (_binding != null) saveNotes()
    }

    /**
     * The listener is removed before the binding is cleared. A runnable posted earlier can still
     * run, but it finds _binding null and does nothing.
     */
    override fun onDestroyView() {
        if (agentId != null) app.agents.removeListener(agentsChanged)
        super.onDestroyView()
        _binding = null
    }

    /**
     * Returns null once the agent has been removed, and every caller returns early in that case.
     */
    private fun agent() = app.agents.get(agentId!!)

    /**
     * True only while bindAgent sets the switches in code.
     */
    private var bindingSwitch = false

    /**
     * Gives up silently when the agent is gone, so the views keep their last values.
     */
    private fun bindAgent() {
        val a = agent() ?: return
        b.toolbar.title = a.name
        b.avatar.setAgent(a.name)
        b.name.text = a.name
        // A relay agent shows its relay mode instead of a model.
        b.connection.text = if (a.connection == cc.sylatro.app.core.Connection.RELAY) {
            // Looks the agent up in the relay store's entries and reads its "mode". A missing
            // entry or an unknown mode both show the setup-required text.
            val mode = cc.sylatro.app.relay.RelayStore(app).agents()
                .firstOrNull { it.optString("") == a.id }?.optString("mode")
            getString(
                when (mode) {
                    "connector" -> R.string.relay_connector_disclosure
                    "sealed" -> R.string.relay_sealed_label
                    else -> R.string.relay_setup_required
                },
            )
        } else {
            // For other connections, shows the model text together with the connection's label.
            getString(R.string.agents_model_via, a.modelText(requireContext()), a.connection.label)
        }
        // Identity line: added date, last use and source IP. Until the first
        // call lands, last-used reads "never" and the source IP is hidden.
        val added = SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(a.createdAt))
        // A lastUsedAt of zero means no call has been recorded yet.
        if (a.lastUsedAt > 0L) {
            b.added.text = getString(R.string.agents_added_line, added, Fmt.ago(a.lastUsedAt))
            b.lastIp.text = a.lastSourceIp.orEmpty()
            // The IP line is hidden only when the IP is null.
            b.lastIp.isVisible = a.lastSourceIp != null
        } else {
            b.added.text = getString(R.string.agents_added_line_never, added)
            b.lastIp.isVisible = false
        }
        // The header identity block is read out as one item.
        b.header.contentDescription = listOf(
            a.name, b.connection.text, b.added.text,
            if (b.lastIp.isVisible) b.lastIp.text else null,
        ).filterNotNull().joinToString(", ")
        // The prefix text is also used for the spoken description on the next line.
        b.keyPrefix.text = a.keyPrefix
        b.keyPrefix.contentDescription = getString(R.string.agents_key_desc, a.keyPrefix.trimEnd(*charArrayOf()))
        // bindingSwitch keeps the switch listeners from treating this as a user toggle.
        bindingSwitch = true
        // setChecked fires the change listener synchronously, which is why the flag is set around
        // these lines.
        b.fixerMode.isChecked = a.fixer
        b.superPowers.isChecked = a.superPowers
        b.revokeSuper.isVisible = a.superPowers
        // Must go back to false, or later real toggles would be ignored.
        bindingSwitch = false
        // Notes: do not stomp the field while the owner is typing in it.
        if (!b.notes.hasFocus() && b.notes.text?.toString() != a.notes) {
            b.notes.setText(a.notes)
            savedNotes = a.notes
        }
        // Seeds savedNotes on the first bind when the field already matched the store and the
        // branch above was skipped.
        if (savedNotes == null) savedNotes = a.notes
        b.activityEmpty.text = getString(R.string.agents_no_calls, a.name)
        bindCallback(a)
        // A new PowerAccess is made on each bind, so the label follows the current power level.
        val maximum = cc.sylatro.app.power.PowerAccess(app).isMaximum(a.id)
        b.powersValue.setText(if (maximum) R.string.agents_powers_maximum else R.string.agents_powers_limited)
        // The card is read out as the heading followed by the current value.
        b.powersCard.contentDescription = getString(R.string.agents_powers) + ", " + b.powersValue.text
    }

    /**
     * The label, the button text and the remove button's visibility all follow whether
     * app.callbacks holds an entry for this agent's id.
     */
    private fun bindCallback(a: Agent) {
        val cb = app.callbacks.get(a.id)
        b.callbackValue.text = if (cb != null) {
            getString(R.string.callback_set_to, cb.host)
        } else {
            getString(R.string.callback_not_set, a.name)
        }
        b.callbackSet.setText(if (cb != null) R.string.callback_change else R.string.callback_set)
        b.callbackRemove.isVisible = cb != null
    }

    /**
     * Asks for the callback URL and validates it before moving on to the
     * confirmation step.
     */
    private fun askCallbackUrl() {
        val a = agent() ?: return
        val ctx = requireContext()
        val layout = TextInputLayout(ctx, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
            hint = getString(R.string.callback_dialog_label)
            placeholderText = getString(R.string.callback_dialog_hint)
        }
        val input = TextInputEditText(layout.context).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_URI
            isSingleLine = true
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO // it is a URL, not a name
            // Prefilled with the current callback URL, or empty when none is set.
            setText(app.callbacks.get(a.id)?.url.orEmpty())
        }
        layout.addView(input)
        val wrap = FrameLayout(ctx).apply {
            // 20 dp converted to pixels. At density 2.0 that gives 40 px on the sides and 20 px on
            // top.
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(layout)
        }
        // The positive button is given a null listener here and a real one after show(). The
        // button only exists after show(), and a listener set directly on it does not dismiss the
        // dialog on its own.
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(R.string.callback_dialog_title, a.name))
            .setView(wrap)
            .setPositiveButton(R.string.callback_next, null) // validated below
            .setNegativeButton(R.string.cancel, null)
            .show()
        input.requestFocus()

        // Validate BEFORE dismissing: a bad URL keeps the dialog open with
        // the reason on the field, instead of an error the owner never sees.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Surrounding spaces are trimmed before the check, and the trimmed text is what gets
            // saved.
            val url = input.text?.toString()?.trim().orEmpty()
            // The tailnet domain comes from the live listener state.
            val check = CallbackRules.check(
                url,
                CallbackRules.tailnetDomain(app.listener.value.magicDns),
                app.settings.allowInternetCallbacks,
            )
            // Only a Bad result keeps the dialog open. Any other result moves on to confirmation.
            if (check is CallbackRules.Check.Bad) {
                layout.error = check.reason
                return@setOnClickListener
            }
            dialog.dismiss()
            // The dialog is dismissed before the confirmation opens, so only one dialog is on
            // screen.
            confirmCallback(url)
        }
    }

    /**
     * Confirms the callback URL with the owner before saving it; the new
     * secret is shown once afterwards.
     */
    private fun confirmCallback(url: String) {
        // Fetched again inside the Save handler as well, because the agent can change or be
        // removed while the dialog is open.
        val a = agent() ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.callback_confirm_title, a.name))
            .setMessage(getString(R.string.callback_confirm_body, a.name, url))
            .setPositiveButton(R.string.callback_save) { _, _ ->
                val current = agent() ?: return@setPositiveButton
                // Drop deliveries queued for the old destination.
                app.callbackDispatcher.cancel(current.id)
                // set returns the new secret. The host in the log line is read back from the store
                // and falls back to "?".
                val secret = app.callbacks.set(current.id, url)
                app.log.system("audit", "agent", getString(R.string.callback_set_log, current.name, app.callbacks.get(current.id)?.host ?: "?"))
                bindCallback(current)
                // Runs after the view is rebound, so the page already shows the new host behind
                // the secret dialog.
                showSecretOnce(current.name, secret)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Shows the callback secret once, with FLAG_SECURE set on the dialog
     * window while it is on screen.
     */
    private fun showSecretOnce(agentName: String, secret: String) {
        val ctx = requireContext()
        // The secret follows the explanation after a blank line.
        val body = TextView(ctx).apply {
            text = getString(R.string.callback_secret_body, agentName) + "\n\n" + secret
            // Not selectable: copying goes through the button below.
            setTextIsSelectable(false)
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
        }
        cc.sylatro.app.ui.common.SecretViews.hideSecret(body) { secret }
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(R.string.callback_secret_title, agentName))
            .setView(body)
            .setCancelable(false)
            .setPositiveButton(R.string.callback_copy) { _, _ ->
                val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return@setPositiveButton
                // Plain-text clip with a fixed label. Copying returns early if the clipboard
                // service is unavailable.
                val clip = ClipData.newPlainText("Sylatro callback secret", secret)
                // Marks the clip as sensitive so the system does not preview it.
                clip.description.extras = PersistableBundle().apply {
                    // The extra key is a literal string rather than a platform constant.
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
                cm.setPrimaryClip(clip)
                // Posted, so the snackbar shows on the fragment's root after the dialog's click
                // handling finishes.
                body.post { Snackbar.make(b.root, R.string.callback_copied, Snackbar.LENGTH_LONG).show() }
            }
            .setNegativeButton(R.string.callback_done, null)
            .create()
        // The flag is added before show(), so the window has FLAG_SECURE from its first frame.
        dialog.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        dialog.show()
    }

    /**
     * Does nothing when the agent is gone or has no callback.
     */
    private fun confirmRemoveCallback() {
        val a = agent() ?: return
        // Captured before removal so that the prompt and the log can still name the old host.
        val old = app.callbacks.get(a.id) ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.callback_remove_confirm, a.name, old.host))
            .setPositiveButton(R.string.callback_remove) { _, _ ->
                app.callbacks.remove(a.id)
                // Deliveries still queued for the removed callback are dropped after the entry
                // goes.
                app.callbackDispatcher.cancel(a.id)
                app.log.system("audit", "agent", getString(R.string.callback_removed_log, a.name, old.host))
                // Rebinds with a fresh lookup, so nothing happens if the agent was removed
                // meanwhile.
                agent()?.let { bindCallback(it) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Saves the agent's capability grants. [caps] is the checked module set,
     * or null for every capability.
     */
    private fun updateGrants(caps: Set<String>?) {
        // Captured before the update, so the before label shows the old grants.
        val a = agent() ?: return
        app.agents.update(agentId!!) { it.copy(caps = caps) }
        val before = grantsLabel(a.caps)
        // null is logged as "all". A set is logged sorted and comma-joined, so {"b","a"} becomes
        // "a,b".
        val after = grantsLabel(caps)
        app.log.system(
            "audit", "agent", "Owner changed ${a.name}'s grants: $before -> $after",
        )
    }

    private fun grantsLabel(caps: Set<String>?) =
        if (caps == null) "all" else caps.sorted().joinToString(",")

    /** Loads today's stats and the recent activity rows off the main thread. */
    private fun loadLog() {
        // Runs in the view's lifecycle scope, so destroying the view cancels it. The binding is
        // still checked after the IO work.
        viewLifecycleOwner.lifecycleScope.launch {
            val (stats, rows) = withContext(kotlinx.coroutines.Dispatchers.IO) {
                // A failing query gives an empty list, and the page then shows the empty state. Up
                // to 200 entries are fetched before rows are collapsed.
                val recent = runCatching {
                    app.log.query(cc.sylatro.app.log.LogQuery(agentIds = listOf(agentId!!), limit = 200))
                }.getOrDefault(emptyList())
                // Rows are titled with this agent's name.
                val agentName = agent()?.name
                // Each row carries its interaction's title, kind and status.
                val interactionFor: (Long) -> cc.sylatro.app.ui.common.ActivityRows.InteractionInfo? = { entryId ->
                    app.interactions.getFor(agentId!!, entryId)?.let {
                        cc.sylatro.app.ui.common.ActivityRows.InteractionInfo(it.title, it.kind.id, it.status.id)
                    }
                }
                // Today's counts come from the log, separately from the 200-entry query.
                val s = AgentStats.today(app.log, agentId!!)
                // MAX_ROWS applies after collapsing. For example, 200 entries that collapse into
                // 40 rows show the first 15.
                val r = cc.sylatro.app.ui.common.ActivityRows.collapse(recent)
                    .take(MAX_ROWS).map { cc.sylatro.app.ui.common.ActivityRows.row(it, agentName, interactionFor) }
                s to r
            }
            if (_binding == null) return@launch
            b.statRequests.text = stats.requests.toString()
            b.statErrors.text = stats.errors.toString()
            // Zero bytes leaves the tile blank, and the tile's spoken description then contains
            // only the label.
            b.statSent.text = if (stats.bytesOut == 0L) "" else Fmt.bytes(stats.bytesOut)
            b.tileRequests.contentDescription =
                "${stats.requests} ${getString(R.string.agents_stat_requests)}"
            b.tileErrors.contentDescription =
                "${stats.errors} ${getString(R.string.agents_stat_errors)}"
            b.tileSent.contentDescription =
                "${b.statSent.text} ${getString(R.string.agents_stat_sent)}"
            // The adapter is handed the new list. rows is empty when the query failed, and the
            // lines below then show the empty text instead of the list.
            activityAdapter.submitList(rows)
            b.activityEmpty.isVisible = rows.isEmpty()
            b.activityList.isVisible = rows.isNotEmpty()
        }
    }

    private fun saveNotes() {
        // Notes are capped at 200 characters. Null text skips the save.
        val text = b.notes.text?.toString()?.take(200) ?: return
        // savedNotes is updated before the write, so a repeat call with the same text is skipped.
        if (text == savedNotes) return
        savedNotes = text
        app.agents.update(agentId!!) { it.copy(notes = text) }
        // Notes changes are not audit-logged.
    }

    private fun rename() {
        val a = agent() ?: return
        // The dialog view comes from a layout binding, and its input is prefilled with the current
        // name and the cursor placed at the end.
        val rb = AgentsRenameDialogBinding.inflate(layoutInflater)
        rb.input.setText(a.name)
        rb.input.setSelection(a.name.length)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.agents_rename_title, a.name))
            .setView(rb.root)
            .setPositiveButton(R.string.agents_save, null) // validated below
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Uses the same pattern as the callback dialog, with a listener set after show(), so a
        // rejected name keeps the dialog open.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener {
                val entered = rb.input.text?.toString()?.trim().orEmpty()
                // Compared after trimming, so adding only surrounding spaces counts as unchanged
                // and closes the dialog without a write or a log entry.
                if (entered == a.name) {
                    dialog.dismiss()
                    return@setOnClickListener
                }
                // Returns an error message, or null when the name is accepted. The agent's own id
                // is passed along with the name.
                val error = app.agents.checkName(entered, agentId!!)
                if (error != null) {
                    // The error is shown on the field and the dialog stays open for another try.
                    rb.layout_2.error = error
                } else {
                    app.agents.update(agentId!!) { it.copy(name = entered) }
                    // The log names the agent as it was when the dialog opened.
                    app.log.system("audit", "agent", getString(R.string.agents_renamed_log, a.name, entered))
                    dialog.dismiss()
                }
            }
    }

    private fun confirmRotate() {
        val a = agent() ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.agents_rotate_body, a.name))
            .setPositiveButton(R.string.agents_rotate_confirm) { _, _ ->
                val (rotated, token) = app.agents.rotate(agentId!!)
                if (rotated.connection == Connection.RELAY) {
                    // A relay agent is re-bound through the relay setup: clear
                    // the stored link first.
                    RelayStore(app).remove(agentId!!)
                    startActivity(Intent(requireContext(), RelayActivity::class.java)
                        .putExtra("relay_agent_id", agentId))
                    return@setPositiveButton
                }
                // Keep the new key in the pending-key vault for the add-agent screen.
                app.vault.put(agentId!!, token, true)
                app.log.system("audit", "agent", getString(R.string.agents_rotated_log, rotated.name))
                // Open the add-agent screen in rotate mode.
                findNavController().navigate(
                    R.id.addAgent, bundleOf("agentId" to agentId, "fromRotate" to true),
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmRemove() {
        val a = agent() ?: return
        // Worked out before removal, only to add the extra warning to the message.
        val last = app.agents.count == 1
        val message = getString(R.string.agents_remove_body, a.name) +
            if (last) " " + getString(R.string.agents_remove_last) else ""
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.agents_remove_confirm) { _, _ ->
                val removed = app.agents.remove(agentId!!) ?: return@setPositiveButton
                app.log.system("audit", "agent", getString(R.string.agents_removed_log, removed.name))
                // Removing the last agent stops the listener: with no agent
                // behind it there is nothing to accept.
                if (app.agents.count == 0) {
                    app.settings.listenerEnabled = false
                    app.log.system("audit", "setting", "Sylatro stopped listening: no agents left")
                    // Wrapped in runCatching so that a failure while pausing the service still
                    // lets the page close.
                    runCatching { cc.sylatro.app.BridgeService.pauseSilently(requireContext()) }
                }
                // The page closes because its agent no longer exists. onDestroyView then removes
                // the registry listener.
                findNavController().popBackStack()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Error-coloured positive: this action is destructive.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
            ?.setTextColor(requireContext().themeColor(com.google.android.material.R.attr.colorError))
    }

    private companion object {
        /**
         * Most activity rows shown on this page, counted after collapsing.
         */
        const val MAX_ROWS = 15
    }
}
