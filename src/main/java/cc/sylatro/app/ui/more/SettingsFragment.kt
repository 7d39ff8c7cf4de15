/*
 * Builds the settings screen and keeps it in step with app state. onViewCreated wires each row
 * once with its title, its switch reader and its click handler, and bind() then repaints every
 * value from app.settings, the listener state, SharedPreferences and other app objects. Most
 * clicks change one setting, log an audit line and then refresh through bind() or by setting the
 * toggle directly. Text entry goes through fieldDialog or a dialog whose positive button is
 * rewired after showing, so bad input keeps it open. Alert e-mail calls run on Dispatchers.IO and
 * touch the view only after checking binding.
 */
package cc.sylatro.app.ui.more

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.alerts.AlertFrequency
import cc.sylatro.app.alerts.AlertMessage
import cc.sylatro.app.alerts.AlertRelay
import cc.sylatro.app.alerts.AlertSender
import cc.sylatro.app.capability.SettingsController
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.core.CallbackRules
import cc.sylatro.app.core.CrashReports
import cc.sylatro.app.databinding.FragmentSettingsBinding
import cc.sylatro.app.databinding.SettingsDialogFieldBinding
import cc.sylatro.app.databinding.SettingsRowBinding
import cc.sylatro.app.databinding.SettingsSwitchRowBinding
import cc.sylatro.app.feedback.FeedbackUploader
import cc.sylatro.app.feedback.InstallIdentity
import cc.sylatro.app.judgment.OwnKeys
import cc.sylatro.app.power.PowerAccess
import cc.sylatro.app.remoteview.LinkWebViewActivity
import cc.sylatro.app.ui.EmailSuffixChips
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.home.UiActions
import cc.sylatro.app.ui.power.PowersFragment
import cc.sylatro.app.update.UpdateDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import java.net.URI
import java.security.MessageDigest
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings screen.
 */
class SettingsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; coroutines and listeners that may
     * outlive the view check it before drawing.
     */
    internal var binding: FragmentSettingsBinding? = null
    /**
     * Throws once onDestroyView has cleared binding, so code that can run after the view is gone
     * uses binding?.let or bind()'s null guard instead.
     */
    private val bound get() = binding!!
    internal val app get() = requireActivity().application as BridgeApp

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return bound.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Pads the toolbar by the status bar height and the scroll view by the navigation bar
        // height. Both keep their other sides as they are.
        ViewCompat.setOnApplyWindowInsetsListener(bound.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            bound.toolbar.setPadding(
                bound.toolbar.paddingLeft,
                bars.top,
                bound.toolbar.paddingRight,
                bound.toolbar.paddingBottom,
            )
            bound.scroll.setPadding(
                bound.scroll.paddingLeft,
                bound.scroll.paddingTop,
                bound.scroll.paddingRight,
                bars.bottom,
            )
            // Returned unconsumed, so child views still receive the same insets.
            insets
        }
        bound.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        bound.maxControl.title.setText(R.string.settings_max_control)
        // The switch reads PowerAccess on each check, so it reflects state changed by the confirm
        // dialogs without extra wiring.
        UiActions.asSwitch(bound.maxControl.root) { PowerAccess(app).everythingOn() }
        // Both branches go through a PowersFragment confirmation, and the toggle only changes when
        // that dialog's callback runs bind().
        bound.maxControl.root.setOnClickListener {
            if (PowerAccess(app).everythingOn()) {
                PowersFragment.confirmAllOff(this) {
                    bind()
                    Snackbar.make(bound.root, R.string.power_off_done, Snackbar.LENGTH_SHORT).show()
                }
            } else {
                PowersFragment.confirmMaximum(this, null) { bind() }
            }
        }
        bound.alwaysOn.title.setText(R.string.settings_always_on)
        bound.alwaysOn.value.setText(R.string.settings_always_on_desc)
        bound.alwaysOn.root.contentDescription =
            "${getString(R.string.settings_always_on)}, ${getString(R.string.settings_always_on_desc)}"
        UiActions.asSwitch(bound.alwaysOn.root) { app.settings.listenerEnabled }
        // Flips the stored listener flag. setListener also starts or pauses the service and
        // repaints.
        bound.alwaysOn.root.setOnClickListener { setListener(!app.settings.listenerEnabled) }
        bound.port.row(R.string.settings_port, mono = true, inline = true) { askPort() }
        // A null onClick makes this a read-only row. Its value is filled in bind() from the live
        // listener state.
        bound.bind.row(R.string.settings_bind, mono = true, inline = true, onClick = null)
        bound.internetCallbacks.prefSwitch(R.string.settings_internet_callbacks,
            R.string.settings_internet_callbacks_desc, "allow_internet_callbacks",
            R.string.settings_changed_internet_callbacks)
        bound.logVisibility.row(R.string.settings_log_visibility, inline = true) { askVisibility() }
        bound.lockscreenText.prefSwitch(R.string.settings_lockscreen_text,
            R.string.settings_lockscreen_text_desc, "lockscreen_text",
            R.string.settings_changed_lockscreen)
        bound.speakUrgent.prefSwitch(R.string.settings_speak_urgent,
            R.string.settings_speak_urgent_desc, "speak_urgent_in_dnd",
            R.string.settings_changed_speak_urgent)
        crashSwitch()
        bound.outboundLog.boolSwitch(
            R.string.settings_outbound_log, R.string.settings_outbound_log_desc,
            get = { app.settings.outboundLog },
        ) { app.settings.setOutboundLog(it, "owner") }
        usageSwitch()
        feedbackUploadSwitch()
        remoteViewRows()
        bound.usageWhat.row(R.string.settings_usage_what) { showUsage() }
        bound.usageWhat.value.setText(R.string.settings_usage_what_desc)
        bound.capturesAgentFiles.boolSwitch(R.string.settings_captures_agent_files,
            R.string.settings_captures_agent_files_desc,
            get = { app.settings.capturesAgentFiles },
        ) { app.settings.capturesAgentFiles = it }
        bound.capturesAgentUpload.boolSwitch(R.string.settings_captures_agent_upload,
            R.string.settings_captures_agent_upload_desc,
            get = { app.settings.capturesAgentUpload },
        ) { app.settings.capturesAgentUpload = it }
        bound.capturesKeep.row(R.string.settings_captures_keep, inline = true) { askCaptureKeep() }
        bound.capturesShareAll.boolSwitch(R.string.settings_captures_share_all,
            R.string.settings_captures_share_all_desc,
            get = { app.settings.capturesShareAll },
        ) { app.settings.capturesShareAll = it }
        bound.capturesOwnerFiles.boolSwitch(R.string.settings_captures_owner_files,
            R.string.settings_captures_owner_files_desc,
            get = { app.settings.capturesOwnerFiles },
        ) { app.settings.capturesOwnerFiles = it }
        bound.capturesOwnerUpload.row(R.string.settings_captures_owner_upload) { askCaptureUpload() }
        bound.keep.row(R.string.settings_keep, inline = true) { askKeep() }
        bound.export.row(R.string.settings_export) {
            val nav = findNavController()
            // Switches to the activity destination as a tab would. It pops back to the graph start
            // with saveState true and restores any saved state, and singleTop avoids stacking a
            // second copy.
            nav.navigate(R.id.activity, null, NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setRestoreState(true)
                .setPopUpTo(nav.graph.startDestinationId, false, true)
                .build())
        }
        bound.export.value.setText(R.string.settings_export_desc)
        bound.clear.row(R.string.settings_clear) { askClear() }
        bound.clear.value.setText(R.string.settings_clear_desc)

        bound.notifListener.row(R.string.channel_listener) {
            UiActions.openChannelSettings(requireContext(), "listener")
        }
        bound.notifListener.value.setText(R.string.channel_listener_desc)
        bound.notifCapture.row(R.string.channel_capture) {
            UiActions.openChannelSettings(requireContext(), "capture")
        }
        bound.notifCapture.value.setText(R.string.channel_capture_desc)
        bound.notifQuestions.row(R.string.channel_questions) {
            UiActions.openChannelSettings(requireContext(), "questions")
        }
        bound.notifQuestions.value.setText(R.string.channel_questions_desc)
        bound.notifNotices.row(R.string.channel_notices) {
            UiActions.openChannelSettings(requireContext(), "notices")
        }
        bound.notifNotices.value.setText(R.string.channel_notices_desc)

        openOnArrivalSwitch()

        bound.alertFrequency.row(R.string.alerts_frequency) { askAlertFrequency() }
        bound.alertRecipient.row(R.string.alerts_recipient) { onAlertRecipient() }
        bound.alertTest.row(R.string.alerts_test) { sendTestAlert() }
        bound.alertWhat.row(R.string.alerts_what, onClick = null)
        bound.alertWhat.value.setText(R.string.alerts_what_desc)
        bound.ownKeysWhat.row(R.string.own_keys_what, onClick = null)
        bound.ownKeysWhat.value.setText(R.string.own_keys_what_desc)
        // The fragment instance survives view recreation, so the container and the id-to-row map
        // are emptied before the rows are inflated again. Without this, rows would be duplicated
        // and the map would point at dead views.
        bound.ownKeys.removeAllViews()
        ownKeyRows.clear()
        for (provider in OwnKeys.PROVIDERS) {
            // Passing true attaches each row to bound.ownKeys in PROVIDERS order.
            val holder = SettingsRowBinding.inflate(layoutInflater, bound.ownKeys, true)
            holder.row(provider.label) { editOwnKey(provider) }
            ownKeyRows[provider.id] = holder
        }
        bound.theme.row(R.string.settings_theme) { askAppearance() }
        bound.version.row(R.string.settings_version, onClick = null)
        bound.version.value.setText(
            getString(R.string.settings_version_value, appVersion(app), "release"),
        )
        bound.checkUpdates.row(R.string.update_check) {
            UpdateDialog.checkForUpdates(requireActivity(), true)
        }
        bound.checkUpdates.value.setText(
            if (UpdateDialog.isDebugBuild()) getString(R.string.update_debug)
            else appVersion(app),
        )
        autoUpdateOffersSwitch()
        bound.commit.row(R.string.settings_commit, mono = true, onClick = null)
        bound.commit.value.setText("8c82560e38e1")
        // Computed once per view creation. The click handler below copies this same value, and
        // does nothing when it is null.
        val certFingerprint = certificateSha256()
        bound.cert.row(R.string.settings_cert, mono = true) {
            certFingerprint?.let {
                UiActions.copy(requireContext(), "Sylatro certificate", it)
                Snackbar.make(bound.root, R.string.settings_cert_copied, Snackbar.LENGTH_SHORT).show()
            }
        }
        // "?" stands in when the fingerprint could not be read.
        bound.cert.value.setText(certFingerprint ?: "?")
        bound.spec.row(R.string.settings_spec, onClick = null)
        bound.spec.value.setText(R.string.settings_spec_value)
        bound.privacyPolicy.row(R.string.settings_privacy_policy) { openUrl(R.string.settings_privacy_url) }
        bound.privacyPolicy.value.setText(R.string.settings_privacy_url)
        bound.terms.row(R.string.settings_terms) { openUrl(R.string.settings_terms_url) }
        bound.terms.value.setText(R.string.settings_terms_url)
        bound.deleteAll.row(R.string.settings_delete_all) { askDeleteAll() }
        bound.deleteAll.value.setText(R.string.settings_delete_all_desc)
        // Wiring above only sets up titles and handlers; this first bind fills every value.
        bind()
        // observeListener runs only while the view is at least STARTED, and is restarted each time
        // it returns there.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeListener()
            }
        }
    }

    /**
     * Kept as one field so that removeListener in onStop gets the same lambda instance that
     * addListener got. Posting to the view defers bind() to the UI thread, and does nothing once
     * view is null.
     */
    private val onSettings: () -> Unit = { view?.post { bind() } }

    override fun onStart() {
        super.onStart()
        // Registered only while the fragment is started; onStop removes it.
        app.settings.addListener(onSettings)
        // Re-check once if a confirmation is still pending.
        if (app.settings.alertEmail != null && app.settings.alertState == "pending") {
            // Automatic check: it shows a snackbar only when the state turns confirmed, never the
            // pending or failed messages.
            checkAlertStatus(manual = false)
        }
    }
    override fun onStop() { app.settings.removeListener(onSettings); super.onStop() }

    override fun onResume() {
        super.onResume()
        // Repaints on every return, so values that can change while the screen is hidden, such as
        // the overlay permission, are read fresh.
        bind()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Sets up a settings row. [inline] puts the value beside the title, [mono] uses the
     * monospace style, and a null [onClick] leaves the row focusable but not clickable.
     */
    private fun SettingsRowBinding.row(
        title: Int,
        mono: Boolean = false,
        inline: Boolean = false,
        onClick: (() -> Unit)?,
    ) {
        // Inline rows become horizontal: the title takes the remaining width (weight 1) and the
        // value is right-aligned and capped at 60% of the screen width. For example, at density
        // 2.0 the row is at least 112 px tall with 16 px top and bottom padding, and the value
        // sits 24 px from the title.
        this.title.setText(title)
        if (inline) {
            val d = resources.displayMetrics.density
            root.orientation = LinearLayout.HORIZONTAL
            root.minimumHeight = (56 * d).toInt()
            root.setPadding(root.paddingLeft, (8 * d).toInt(), root.paddingRight, (8 * d).toInt())
            this.title.layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
            )
            value.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = (12 * d).toInt() }
            value.gravity = Gravity.END
            value.maxWidth = (resources.displayMetrics.widthPixels * 0.6).toInt()
        }
        // The mono style replaces the text color, so the theme's colorOnSurfaceVariant is applied
        // again after it.
        if (mono) {
            value.setTextAppearance(R.style.TextAppearance_Sylatro_Mono)
            value.setTextColor(requireContext().themeColor(
                com.google.android.material.R.attr.colorOnSurfaceVariant))
        }
        // The row stays focusable so accessibility services can still read its combined
        // description. The background is dropped so there is no pressed ripple.
        if (onClick == null) {
            root.isClickable = false
            root.isFocusable = true
            root.background = null
        } else {
            root.setOnClickListener { onClick() }
        }
    }

    /**
     * Filled in onViewCreated and keyed by provider id; bindOwnKeys skips any provider without an
     * entry here.
     */
    private val ownKeyRows = mutableMapOf<String, SettingsRowBinding>()
    /**
     * Capture keep presets in minutes: 10 minutes, 1 hour, 1 day and 7 days, as labelled by
     * keepLabel.
     */
    private val keepChoices = listOf(10, 60, 1440, 10080)

    private fun bindOwnKeys() {
        val keys = OwnKeys(app)
        for (provider in OwnKeys.PROVIDERS) {
            val row = ownKeyRows[provider.id] ?: continue
            val hint = keys.hint(provider.id)
            // Two lines: the provider summary, then either the saved hint or the none text.
            row.value.text = getString(provider.summary) + "\n" + if (hint != null) getString(R.string.own_key_saved, hint) else getString(R.string.own_key_none)
        }
    }

    /**
     * Dialog for entering a provider's own key; it shows one input per field of the provider.
     */
    private fun editOwnKey(p: OwnKeys.Provider) {
        val keys = OwnKeys(app)
        val v = SettingsDialogFieldBinding.inflate(layoutInflater)
        // Field i of the provider fills pair i here, so a provider's fields map onto these two
        // inputs in order.
        val rows = listOf(v.field1 to v.input1, v.field2 to v.input2)
        p.fields.forEachIndexed { i, field ->
            val (layout, input) = rows[i]
            layout.isVisible = true
            layout.hint = getString(field.hint)
            // No suggestions, and for secret fields password masking plus a visibility toggle
            // icon; every input is capped at 400 characters.
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                if (field.secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
            input.filters = arrayOf(InputFilter.LengthFilter(400))
            if (field.secret) layout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
        val name = getString(p.label)
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(p.label)
            .setMessage(p.summary)
            .setView(v.root)
            // Null here, wired in setOnShowListener: a plain button dismisses on every tap.
            .setPositiveButton(R.string.own_key_save, null)
            .setNegativeButton(R.string.cancel, null)
        // Remove is offered only when a key is already stored for this provider.
        if (keys.has(p.id)) {
            builder.setNeutralButton(R.string.own_key_remove) {
                _, _ ->
                keys.clear(p.id)
                audit(getString(R.string.settings_changed_own_key_removed, name))
                binding?.let {
                    Snackbar.make(it.root, getString(R.string.own_key_removed_toast, name), Snackbar.LENGTH_SHORT).show()
                }
                bind()
            }
        }
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Missing text counts as an empty string, so entered always has one entry per
                // field.
                val entered = p.fields.indices.map { rows[it].second.text?.toString() ?: "" }
                val secret = OwnKeys.secretOf(p, entered)
                // On rejection each field is checked against its pattern after trimming, and only
                // the fields that do not match get the invalid error. The dialog stays open.
                if (secret == null) {
                    p.fields.forEachIndexed { i, f ->
                        rows[i].first.error = if (f.pattern.matches(entered[i].trim())) null
                        else getString(R.string.own_key_invalid)
                    }
                    return@setOnClickListener
                }
                keys.set(p.id, secret)
                audit(getString(R.string.settings_changed_own_key_set, name))
                dialog.dismiss()
                binding?.let { Snackbar.make(it.root, getString(R.string.own_key_saved_toast, name), Snackbar.LENGTH_SHORT).show() }
                bind()
            }
        }
        dialog.show()
    }

    internal fun bind() {
        // Returns early when the view is gone, so the coroutines and listeners that call this
        // after onDestroyView do nothing.
        binding ?: return
        bindOwnKeys()
        val s = app.settings
        val st = app.listener.value
        val maximum = PowerAccess(app).everythingOn()
        bound.maxControl.toggle.isChecked = maximum
        bound.maxControl.value.setText(if (maximum) R.string.settings_max_control_on_desc else R.string.settings_max_control_off_desc)
        bound.maxControl.root.contentDescription = "${bound.maxControl.title.text}, ${bound.maxControl.value.text}"
        // Only touched when it differs, so the switch is not reset needlessly.
        if (bound.alwaysOn.toggle.isChecked != s.listenerEnabled) {
            bound.alwaysOn.toggle.isChecked = s.listenerEnabled
        }
        bound.lockscreenText.toggle.isChecked = prefs().getBoolean("lockscreen_text", false)
        bound.speakUrgent.toggle.isChecked = prefs().getBoolean("speak_urgent_in_dnd", false)
        bound.internetCallbacks.toggle.isChecked = s.allowInternetCallbacks
        bound.crashReports.toggle.isChecked = CrashReports.enabled(requireContext())
        bound.outboundLog.toggle.isChecked = s.outboundLog
        bound.usageTallies.toggle.isChecked = app.usage.enabled()
        // Skipped when remote view is not configured, since remoteViewRows hides that row then.
        if (app.remoteView.configured) bindRemoteView()
        // The switch reads off whenever the overlay permission is missing.
        val canDraw = android.provider.Settings.canDrawOverlays(requireContext())
        bound.openOnArrival.toggle.isChecked =
            canDraw && prefs().getBoolean("open_on_arrival", true)
        bound.openOnArrival.value.setText(if (canDraw) R.string.settings_open_on_arrival_desc
            else R.string.settings_open_on_arrival_needs)
        bound.openOnArrival.root.contentDescription =
            "${bound.openOnArrival.title.text}, ${bound.openOnArrival.value.text}"

        // Prefers the first bound address without a colon, taken as IPv4. Only if none is bound
        // does it fall back to the first such Tailscale address, and when neither exists the row
        // shows the port alone.
        val tailscaleIp = st.boundTo.firstOrNull {
            !it.contains(':')
        } ?: BridgeService.tailscaleAddresses().firstOrNull { !it.contains(':') }
        bound.port.value.text = if (tailscaleIp != null) "${s.port} · IP $tailscaleIp" else "${s.port}"
        // IPv6 addresses contain colons, so they are bracketed before the port; others read
        // address:port. When the service is not running or bound to nothing, the row shows the
        // not-listening text.
        bound.bind.value.text = if (st.running && st.boundTo.isNotEmpty())
            st.boundTo.joinToString(", ") { if (it.contains(':')) "[$it]:${st.port}" else "$it:${st.port}" }
        else getString(R.string.settings_not_listening)
        bound.logVisibility.value.setText(
            if (s.logVisibility == "own") R.string.settings_log_own else R.string.settings_log_all)
        bound.capturesAgentFiles.toggle.isChecked = s.capturesAgentFiles
        bound.capturesAgentUpload.toggle.isChecked = s.capturesAgentUpload
        bound.capturesShareAll.toggle.isChecked = s.capturesShareAll
        bound.capturesOwnerFiles.toggle.isChecked = s.capturesOwnerFiles
        bound.capturesKeep.value.text = keepLabel(s.capturesMaxKeepMinutes)
        // Shows only the host of the upload URL. If parsing throws, or the URI has no host (as
        // with text lacking a scheme), the whole string is shown.
        bound.capturesOwnerUpload.value.text = s.capturesOwnerUploadUrl?.let {
            runCatching { URI(it).host }.getOrNull() ?: it
        } ?: getString(R.string.settings_captures_owner_upload_none)
        // Both limits at zero means keep forever. Zero entries with a day limit shows ∞ entries;
        // for example 0 entries and 30 days reads as ∞ and 30, and 5000 entries is shown grouped
        // for the locale.
        bound.keep.value.text =
            if (s.retentionEntries == 0 && s.retentionDays == 0) getString(R.string.settings_keep_forever)
            else getString(R.string.settings_keep_value,
                if (s.retentionEntries == 0) "∞"
                else NumberFormat.getIntegerInstance().format(s.retentionEntries),
                s.retentionDays)
        bound.theme.value.setText(when (s.appearance) {
            "light" -> R.string.settings_theme_light
            "dark" -> R.string.settings_theme_dark
            else -> R.string.settings_theme_system
        })
        val freq = AlertFrequency.of(s.alertFrequency)
        val confirmed = s.alertState == "confirmed"
        // Any frequency other than NONE is wrapped in a needs-address notice until the address is
        // confirmed.
        bound.alertFrequency.value.setText(
            if (freq != AlertFrequency.NONE && !confirmed)
                getString(R.string.alerts_needs_address, getString(frequencyLabel(freq)))
            else getString(frequencyLabel(freq)))

        val address = s.alertEmail
        // With no address the row shows none. State "none" means saved but unverified, "confirmed"
        // means verified, and every other state reads as pending.
        bound.alertRecipient.value.setText(when {
            address == null -> R.string.alerts_recipient_none.let { getString(it) }
            s.alertState == "none" -> getString(R.string.alerts_recipient_saved, address)
            confirmed -> getString(R.string.alerts_recipient_confirmed, address)
            else -> getString(R.string.alerts_recipient_pending, address)
        })
        // The test row works only for a confirmed address; when disabled it is dimmed to half
        // opacity.
        bound.alertTest.root.isEnabled = confirmed
        bound.alertTest.root.alpha = if (confirmed) 1f else 0.5f
        bound.alertTest.value.setText(
            if (confirmed) R.string.alerts_test_ready else R.string.alerts_test_desc)
        // Refreshed on every bind so the descriptions follow the current values.
        for (row in listOf(bound.port, bound.bind, bound.logVisibility, bound.keep, bound.theme, bound.alertFrequency, bound.alertRecipient, bound.alertTest, bound.alertWhat, bound.version, bound.checkUpdates, bound.commit, bound.cert, bound.spec,
            bound.privacyPolicy, bound.terms, bound.deleteAll, bound.export, bound.clear, bound.notifListener, bound.notifCapture, bound.notifQuestions, bound.notifNotices, bound.capturesKeep, bound.capturesOwnerUpload)) {
            row.root.contentDescription = "${row.title.text}, ${row.value.text}"
        }
    }

    /**
     * Every audit line goes to the app log as a system entry tagged "audit" and "setting".
     */
    private fun audit(text: String) = app.log.system("audit", "setting", text)
    /**
     * The same private "settings" file backs prefSwitch, the open-on-arrival switch and the
     * crash-report switch.
     */
    private fun prefs(): SharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** A switch row backed by a plain SharedPreferences boolean. */
    private fun SettingsSwitchRowBinding.prefSwitch(
        title: Int, desc: Int, key: String, changed: Int,
    ) {
        this.title.setText(title)
        value.setText(desc)
        root.contentDescription = "${getString(title)}, ${getString(desc)}"
        // Missing keys read as off for both the switch and the click handler, so the first tap
        // stores true.
        UiActions.asSwitch(root) { prefs().getBoolean(key, false) }
        root.setOnClickListener {
            // Toggles from the stored value, not from the view, so the stored value and the toggle
            // stay the same even if the view was stale.
            val now = !prefs().getBoolean(key, false)
            prefs().edit().putBoolean(key, now).apply()
            toggle.isChecked = now
            audit(getString(changed, getString(if (now) R.string.home_on else R.string.home_off)))
        }
    }

    /**
     * The open-on-arrival switch. It only reads on while the overlay permission is granted.
     */
    private fun openOnArrivalSwitch() {
        val row = bound.openOnArrival
        row.title.setText(R.string.settings_open_on_arrival)
        // Missing keys default to on here, but the switch still reads off without the overlay
        // permission.
        UiActions.asSwitch(row.root) {
            android.provider.Settings.canDrawOverlays(requireContext()) &&
                prefs().getBoolean("open_on_arrival", true)
        }
        row.root.setOnClickListener {
            val canDraw = android.provider.Settings.canDrawOverlays(requireContext())
            // Negates what the switch currently shows. Without the permission it shows off, so a
            // tap stores true and then opens the permission screen.
            val now = !(canDraw && prefs().getBoolean("open_on_arrival", true))
            prefs().edit().putBoolean("open_on_arrival", now).apply()
            if (now && !canDraw) {
                // No grant, no window: ask for the permission.
                runCatching {
                    // Opens the system overlay screen for this package. runCatching keeps a failed
                    // launch from crashing the click, and the preference is already saved by then.
                    startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + requireContext().packageName)))
                }
            }
            bind()
            audit(getString(R.string.settings_changed_open_on_arrival,
                getString(if (now) R.string.home_on else R.string.home_off)))
        }
    }

    /**
     * bind() never sets this switch, so its state is set here on setup and on each click.
     */
    private fun autoUpdateOffersSwitch() {
        val row = bound.autoUpdateOffers
        // Debug builds hide the row and leave it unwired.
        if (UpdateDialog.isDebugBuild()) {
            row.root.isVisible = false
            return
        }
        row.title.setText(R.string.update_auto_offers)
        row.value.setText(R.string.update_auto_offers_desc)
        row.root.contentDescription =
            "${getString(R.string.update_auto_offers)}, ${getString(R.string.update_auto_offers_desc)}"
        UiActions.asSwitch(row.root) { UpdateDialog.autoOffersOn(requireContext()) }
        row.toggle.isChecked = UpdateDialog.autoOffersOn(requireContext())
        row.root.setOnClickListener {
            val next = !UpdateDialog.autoOffersOn(requireContext())
            UpdateDialog.setAutoOffers(requireContext(), next)
            row.toggle.isChecked = next
        }
    }

    private fun crashSwitch() {
        val row = bound.crashReports
        // When crash reporting is not configured the row is hidden and never wired, though bind()
        // still sets its toggle.
        if (!CrashReports.configured) {
            row.root.isVisible = false
            return
        }
        row.title.setText(R.string.settings_crash_reports)
        row.value.setText(R.string.settings_crash_reports_desc)
        row.root.contentDescription =
            "${getString(R.string.settings_crash_reports)}, ${getString(R.string.settings_crash_reports_desc)}"
        // The preference stores the opposite flag, so the switch reads on while
        // "crash_reports_off" is false.
        UiActions.asSwitch(row.root) { !prefs().getBoolean("crash_reports_off", false) }
        row.root.setOnClickListener {
            // The new state equals the current off flag. If reports are off (flag true), nowOn is
            // true and they are turned on.
            val nowOn = prefs().getBoolean("crash_reports_off", false)
            SettingsController(app).setCrashReports(nowOn)
            row.toggle.isChecked = nowOn
            audit(getString(R.string.settings_changed_crash_reports,
                getString(if (nowOn) R.string.home_on else R.string.home_off)))
        }
    }

    private fun feedbackUploadSwitch() {
        val row = bound.feedbackUpload
        if (!FeedbackUploader.configured) {
            row.root.isVisible = false
            return
        }
        row.title.setText(R.string.settings_feedback_upload)
        // A failing identity lookup yields null, and the row then shows just the plain description
        // without an install id.
        val status = runCatching { InstallIdentity.status(requireContext()) }.getOrNull()
        // When the status is known, the note adds the install id and either the attested text or
        // the unverified text with its reason, "?" when there is none.
        val note = getString(R.string.settings_feedback_upload_desc) + if (status != null) {
            "\n\n" + getString(R.string.settings_install_id, status.installId,
                if (status.trust == "attested") getString(R.string.settings_install_attested)
                else getString(R.string.settings_install_unverified, status.reason ?: "?"))
        } else ""
        row.value.text = note
        row.root.contentDescription = "${getString(R.string.settings_feedback_upload)}, $note"
        // Long-press copies the install id.
        if (status != null) row.root.setOnLongClickListener {
            UiActions.copy(requireContext(), "Sylatro install ID", status.installId)
            Snackbar.make(bound.root, R.string.settings_install_id_copied, Snackbar.LENGTH_SHORT).show()
            true
        }
        UiActions.asSwitch(row.root) { app.settings.feedbackUpload }
        row.root.setOnClickListener {
            val now = !app.settings.feedbackUpload
            SettingsController(app).setFeedbackUpload(now)
            row.toggle.isChecked = now
            audit(getString(R.string.settings_changed_feedback_upload,
                getString(if (now) R.string.home_on else R.string.home_off)))
        }
    }

    /**
     * The remote view switch: turning it off happens here, turning it on opens the link flow.
     */
    private fun remoteViewRows() {
        val row = bound.remoteView
        val rv = app.remoteView
        // Unconfigured remote view hides the row and skips its observer.
        if (!rv.configured) { row.root.isVisible = false; return }
        row.title.setText(R.string.settings_remote_view)
        UiActions.asSwitch(row.root) { rv.enabled }
        row.root.setOnClickListener {
            // Turning off happens here. Turning on only launches the link activity, and the switch
            // changes later through observeRemoteView or bindRemoteView.
            if (rv.enabled) {
                rv.enabled = false
                audit(getString(R.string.settings_changed_remote_view, getString(R.string.home_off)))
                bindRemoteView()
            } else {
                startActivity(Intent(requireContext(), LinkWebViewActivity::class.java))
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeRemoteView(rv)
            }
        }
        bindRemoteView()
    }

    internal fun bindRemoteView() {
        // Same null guard as bind(), since the remote view observer can call this after the view
        // is gone.
        binding ?: return
        val rv = app.remoteView
        bound.remoteView.toggle.isChecked = rv.enabled
        val linked = rv.linked.value
        // The linked name is appended only while remote view is enabled and something is linked.
        bound.remoteView.value.text = getString(R.string.settings_remote_view_desc) +
            if (rv.enabled && linked != null)
                "\n\n" + getString(R.string.link_web_view_linked, linked)
            else ""
        bound.remoteView.root.contentDescription =
            "${bound.remoteView.title.text}, ${bound.remoteView.value.text}"
    }

    private fun usageSwitch() {
        val row = bound.usageTallies
        row.title.setText(R.string.settings_usage_tallies)
        row.value.setText(R.string.settings_usage_tallies_desc)
        row.root.contentDescription =
            "${getString(R.string.settings_usage_tallies)}, ${getString(R.string.settings_usage_tallies_desc)}"
        UiActions.asSwitch(row.root) { app.usage.enabled() }
        row.root.setOnClickListener {
            // Reads the old state before flipping it, so the audit text picks off when the tallies
            // were on and on when they were off.
            val nowOn = app.usage.enabled()
            app.usage.setEnabled(!nowOn)
            row.toggle.isChecked = !nowOn
            audit(getString(R.string.settings_changed_usage_tallies,
                getString(if (nowOn) R.string.home_off else R.string.home_on)))
        }
    }

    private fun showUsage() {
        val pending = app.usage.pending()
        // Pending tallies are sorted by key, one per line as the count, two spaces, then the key.
        val body = if (pending.isEmpty()) getString(R.string.settings_usage_none)
        else pending.entries.sortedBy { it.key }
            .joinToString("\n") { "${it.value}  ${it.key}" }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.settings_usage_what)
            .setMessage(body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun setListener(on: Boolean) {
        // The flag is stored first. A failing start or pause is swallowed by runCatching, so the
        // audit line and the repaint still happen.
        app.settings.listenerEnabled = on
        runCatching {
            if (on) BridgeService.start(requireContext())
            else BridgeService.pause(requireContext())
        }
        audit(getString(R.string.settings_changed_listener,
            getString(if (on) R.string.home_on else R.string.home_off)))
        bind()
    }

    /** One-field or two-field sheet; returns true to dismiss. */
    private fun fieldDialog(
        title: Int,
        setup: (SettingsDialogFieldBinding) -> Unit,
        onSave: (SettingsDialogFieldBinding) -> Boolean,
    ) {
        val v = SettingsDialogFieldBinding.inflate(layoutInflater)
        // setup fills hints and current values before the dialog is built.
        setup(v)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setView(v.root)
            .setPositiveButton(R.string.settings_save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (onSave(v)) dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun askPort() {
        fieldDialog(R.string.settings_port, { v ->
            v.field1.hint = getString(R.string.settings_port_hint)
            v.input1.setText(app.settings.port.toString())
        }) { v ->
            val port = v.input1.text?.toString()?.trim()?.toIntOrNull()
            if (port == null || port !in 1024..65535) {
                v.field1.error = getString(R.string.settings_port_invalid)
                return@fieldDialog false
            }
            // An unchanged port closes the dialog with nothing saved; a new one needs a second
            // confirmation.
            if (port != app.settings.port) confirmPort(port)
            true
        }
    }

    /**
     * Stores the port only after the warning is accepted. It then pokes the running service
     * (nothing happens when none is running) and repaints.
     */
    private fun confirmPort(port: Int) {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.settings_port_warning)
            .setPositiveButton(R.string.settings_change_port) { _, _ ->
                app.settings.port = port
                BridgeService.running?.poke("port changed")
                audit(getString(R.string.settings_changed_port, port))
                bind()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * A switch backed by a getter and setter pair. Each click flips get(), stores it through set,
     * updates the toggle and logs an audit line with the row title.
     */
    private fun SettingsSwitchRowBinding.boolSwitch(
        title: Int, desc: Int, get: () -> Boolean, set: (Boolean) -> Unit,
    ) {
        this.title.setText(title)
        value.setText(desc)
        root.contentDescription = "${getString(title)}, ${getString(desc)}"
        UiActions.asSwitch(root) { get() }
        root.setOnClickListener {
            val now = !get()
            set(now)
            toggle.isChecked = now
            audit(getString(R.string.settings_captures_changed, getString(title),
                getString(if (now) R.string.home_on else R.string.home_off)))
        }
    }

    /**
     * Chooses the largest whole unit. 10080 gives 7 days, 60 gives 1 hour, and 90 is not a whole
     * hour so it gives 90 minutes. Zero is divisible by 1440 and reads as 0 days.
     */
    private fun keepLabel(minutes: Int): String = when {
        minutes % 1440 == 0 -> resources.getQuantityString(R.plurals.settings_days, minutes / 1440, minutes / 1440)
        minutes % 60 == 0 -> resources.getQuantityString(R.plurals.settings_hours, minutes / 60, minutes / 60)
        else -> resources.getQuantityString(R.plurals.settings_minutes, minutes, minutes)
    }

    private fun askCaptureUpload() {
        fieldDialog(R.string.settings_captures_owner_upload, { v ->
            v.field1.hint = getString(R.string.settings_captures_owner_upload_hint)
            v.input1.setText(app.settings.capturesOwnerUploadUrl ?: "")
        }) { v ->
            val url = v.input1.text?.toString()?.trim().orEmpty()
            if (url.isNotEmpty()) {
                // The check uses the tailnet domain derived from the listener's MagicDNS name.
                val ok = CallbackRules.check(url,
                    CallbackRules.tailnetDomain(app.listener.value.magicDns), true)
                if (ok !is CallbackRules.Check.Ok) {
                    v.field1.error = getString(R.string.settings_captures_owner_upload_invalid)
                    return@fieldDialog false
                }
            }
            app.settings.capturesOwnerUploadUrl = url.ifEmpty { null }
            // Only the host reaches the log, so anything else in the URL is not copied there.
            audit(getString(R.string.settings_captures_changed, getString(R.string.settings_captures_owner_upload),
                url.ifEmpty { getString(R.string.settings_captures_owner_upload_none) }
                    .let { runCatching { URI(it).host }.getOrNull() ?: it }))
            bind()
            true
        }
    }

    private fun askCaptureKeep() {
        val current = app.settings.capturesMaxKeepMinutes
        // Adds the current value if it is not a preset, so the picker can preselect it. For
        // example, 90 gives 10, 60, 90, 1440 and 10080, with 90 at index 2.
        val options = (keepChoices + current).distinct().sorted()
        val labels = options.map { keepLabel(it) }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.settings_captures_keep)
            .setSingleChoiceItems(labels.toTypedArray(),
                options.indexOf(current)) { dialog, which ->
                val value = options[which]
                // Choosing the value already set only closes the picker, with no save and no audit
                // line.
                if (value != current) {
                    app.settings.capturesMaxKeepMinutes = value
                    audit(getString(R.string.settings_captures_changed, getString(R.string.settings_captures_keep),
                        keepLabel(value)))
                }
                dialog.dismiss()
                bind()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun askVisibility() {
        val values = arrayOf("all", "own")
        val labels = arrayOf(getString(R.string.settings_log_all), getString(R.string.settings_log_own))
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.settings_log_visibility)
            .setSingleChoiceItems(labels, values.indexOf(app.settings.logVisibility).coerceAtLeast(0)) { dialog, which ->
                val picked = values[which]
                if (picked != app.settings.logVisibility) {
                    app.settings.logVisibility = picked
                    audit(getString(R.string.settings_changed_visibility,
                        getString(if (picked == "own") R.string.settings_visibility_own
                                  else R.string.settings_visibility_all)))
                }
                dialog.dismiss()
                bind()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun askKeep() {
        fieldDialog(R.string.settings_keep, { v ->
            v.field1.hint = getString(R.string.settings_keep_entries)
            v.input1.setText(app.settings.retentionEntries.toString())
            v.field2.isVisible = true
            v.field2.hint = getString(R.string.settings_keep_days)
            v.input2.setText(app.settings.retentionDays.toString())
        }) { v ->
            // toIntOrNull rejects grouping commas, so strip them first.
            val entries = v.input1.text?.toString()?.trim()?.replace(",", "")?.toIntOrNull()
            // Only the entries field has commas stripped, so "1,000" is read as 1000, while a
            // comma in the days field makes it invalid.
            val days = v.input2.text?.toString()?.trim()?.toIntOrNull()
            // Entries must be 0..100000 and days 0..365; a zero limit is stored as entered, and
            // bind() reads 0 and 0 as keep forever.
            val okEntries = entries != null && entries in 0..100_000
            val okDays = days != null && days in 0..365
            // Report both fields in one pass.
            v.field1.error = if (okEntries) null else getString(R.string.settings_keep_entries_invalid)
            v.field2.error = if (okDays) null else getString(R.string.settings_keep_days_invalid)
            if (!okEntries || !okDays) return@fieldDialog false
            // Unchanged values are neither saved nor audited, but the dialog still closes and
            // repaints.
            val changed = entries != app.settings.retentionEntries || days != app.settings.retentionDays
            if (changed) {
                // Both are non-null here, because the earlier return leaves only when both checks
                // passed.
                app.settings.retentionEntries = entries!!
                app.settings.retentionDays = days!!
                audit(getString(R.string.settings_changed_keep, entries, days))
            }
            bind()
            true
        }
    }

    private fun askClear() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The count is read on the IO dispatcher before any dialog appears, so the
            // confirmation can quote it.
            val count = withContext(Dispatchers.IO) { countAuditAgentLogs() }
            // The sheet appears after a suspend, when the owner may have left this screen.
            if (binding == null) return@launch
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(getString(R.string.settings_clear_confirm, count))
                .setPositiveButton(R.string.settings_clear_action) { _, _ ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        clearLogAndNotify()
                        bind()
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * Opens the link in a browser, or says so when there is none.
     */
    private fun openUrl(resId: Int) {
        val url = getString(resId)
        // When no app can open the link, the snackbar shows the URL itself.
        if (!UiActions.openUrl(requireContext(), url)) {
            Snackbar.make(bound.root, getString(R.string.settings_no_browser, url), Snackbar.LENGTH_LONG).show()
        }
    }

    private fun askDeleteAll() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.settings_delete_all_title)
            .setMessage(R.string.settings_delete_all_confirm)
            .setPositiveButton(R.string.settings_delete_all_action) { _, _ ->
                // Application context, so the deletion can finish after this screen is gone.
                val appCtx = requireContext().applicationContext
                // Disabled at once so the deletion cannot be started twice while it runs.
                bound.deleteAll.root.isEnabled = false
                // Launching with NonCancellable detaches the job from the scope's cancellation, so
                // leaving the screen does not stop deleteAllData.
                viewLifecycleOwner.lifecycleScope.launch(NonCancellable) {
                    deleteAllData(appCtx)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun askAppearance() {
        val values = arrayOf("system", "light", "dark")
        val labels = arrayOf(
            getString(R.string.settings_theme_system),
            getString(R.string.settings_theme_light),
            getString(R.string.settings_theme_dark),
        )
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.settings_theme)
            .setSingleChoiceItems(labels, values.indexOf(app.settings.appearance).coerceAtLeast(0)) { dialog, which ->
                dialog.dismiss()
                if (values[which] != app.settings.appearance) {
                    SettingsController(app).setAppearance(values[which])
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * EVERY_ACTION uses a short label for row values and audit text, while the picker uses the
     * longer alerts_every text.
     */
    private fun frequencyLabel(f: AlertFrequency) = when (f) {
        AlertFrequency.EVERY_ACTION -> R.string.alerts_every_short
        AlertFrequency.HOURLY -> R.string.alerts_hourly
        AlertFrequency.DAILY -> R.string.alerts_daily
        AlertFrequency.WEEKLY -> R.string.alerts_weekly
        AlertFrequency.NONE -> R.string.alerts_none
    }

    private fun askAlertFrequency() {
        val values = AlertFrequency.values()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.alerts_frequency)
            .setSingleChoiceItems(
                values.map {
                    getString(if (it == AlertFrequency.EVERY_ACTION) R.string.alerts_every
                              else frequencyLabel(it))
                }.toTypedArray(),
                values.indexOf(AlertFrequency.of(app.settings.alertFrequency)),
            ) { dialog, which ->
                val picked = values[which]
                dialog.dismiss()
                // Only a real change is saved, audited and followed by a poke of the alert service
                // on a background thread.
                if (picked.id != app.settings.alertFrequency) {
                    app.settings.alertFrequency = picked.id
                    audit(getString(R.string.settings_changed_alerts_frequency, getString(frequencyLabel(picked))))
                    background { app.alerts.poke() }
                }
                bind()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun onAlertRecipient() {
        // While confirmation is pending, tapping the row checks the status again instead of
        // opening the address dialog.
        if (app.settings.alertEmail != null && app.settings.alertState == "pending") {
            checkAlertStatus(manual = true)
            return
        }

        val v = SettingsDialogFieldBinding.inflate(layoutInflater)
        v.field1.hint = getString(R.string.alerts_recipient_hint)
        // E-mail keyboard; input is capped at 254 characters.
        v.input1.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        v.input1.filters = arrayOf(InputFilter.LengthFilter(254))
        v.input1.setText(app.settings.alertEmail ?: "")
        // Domain suggestion chips under the address field.
        EmailSuffixChips.attach(v.root, v.input1)
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.alerts_recipient)
            .setView(v.root)
            .setPositiveButton(R.string.alerts_send_confirm, null)
            .setNegativeButton(R.string.cancel, null)
        // Remove is offered only when an address is already stored, and it goes through the relay
        // before anything local is cleared.
        if (app.settings.alertEmail != null) {
            builder.setNeutralButton(R.string.alerts_remove) { _, _ -> removeAlertAddress() }
        }
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The address is trimmed and lowercased before matching and sending, so case
                // differences do not create a different subscription.
                val address = v.input1.text?.toString()?.trim()?.lowercase().orEmpty()
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    v.field1.error = getString(R.string.alerts_recipient_invalid)
                    return@setOnClickListener
                }
                dialog.dismiss()
                subscribeAlerts(address)
            }
        }
        dialog.show()
    }

    private fun subscribeAlerts(address: String): Job = viewLifecycleOwner.lifecycleScope.launch {
        val result = withContext(Dispatchers.IO) {
            // Both an exception and a null result become FAILED, so the when below always gets a
            // value.
            runCatching { subscribeAlertsRelay(address) }.getOrNull() ?: AlertRelay.Subscribe.FAILED
        }
        binding?.let {
            // The when is an expression, so it must cover every Subscribe value.
            val message = when (result) {
                AlertRelay.Subscribe.PENDING -> getString(R.string.alerts_confirm_sent, address)
                AlertRelay.Subscribe.CONFIRMED -> getString(R.string.email_verify_done)
                AlertRelay.Subscribe.BAD_EMAIL -> getString(R.string.alerts_recipient_invalid)
                AlertRelay.Subscribe.RATE_LIMITED -> getString(R.string.alerts_rate_limited)
                AlertRelay.Subscribe.FAILED -> getString(R.string.alerts_failed)
            }
            Snackbar.make(it.root, message, Snackbar.LENGTH_LONG).show()
        }
        // Repaints even when the view is gone; bind() itself returns early then.
        bind()
    }

    private fun removeAlertAddress(): Job = viewLifecycleOwner.lifecycleScope.launch {
        val removed = withContext(Dispatchers.IO) {
            // An exception counts the same as a refused unsubscribe, and in both cases the saved
            // address is kept.
            runCatching { app.alerts.relay.unsubscribe() }.getOrDefault(false)
        }
        if (!removed) {
            binding?.let { Snackbar.make(it.root, R.string.alerts_failed, Snackbar.LENGTH_LONG).show() }
            return@launch
        }
        // Local state is cleared only after the relay confirmed the removal.
        app.settings.alertEmail = null
        app.settings.alertState = "none"
        audit(getString(R.string.settings_changed_alerts_removed))
        binding?.let { Snackbar.make(it.root, R.string.alerts_removed, Snackbar.LENGTH_SHORT).show() }
        bind()
    }

    private fun checkAlertStatus(manual: Boolean): Job = viewLifecycleOwner.lifecycleScope.launch {
        // The state is captured before the network call, so a newly confirmed address can be told
        // apart from one that was already confirmed.
        val before = app.settings.alertState
        val status = withContext(Dispatchers.IO) {
            runCatching { refreshAlertVerification() }.getOrNull()
        }
        // Anything other than "confirmed" or "pending", including a null from a failed refresh,
        // counts as a failure. Pending and failure messages appear only for manual checks.
        when (status) {
            "confirmed" -> if (before != "confirmed") {
                binding?.let { Snackbar.make(it.root, R.string.alerts_now_confirmed, Snackbar.LENGTH_SHORT).show() }
            }
            "pending" -> if (manual) binding?.let {
                Snackbar.make(it.root, R.string.alerts_still_pending, Snackbar.LENGTH_LONG).show() }
            else -> if (manual) binding?.let {
                Snackbar.make(it.root, R.string.alerts_failed, Snackbar.LENGTH_LONG).show() }
        }
        bind()
    }

    private fun sendTestAlert(): Job = viewLifecycleOwner.lifecycleScope.launch {
        val frequency = getString(frequencyLabel(
            AlertFrequency.of(app.settings.alertFrequency)))
        // The id carries the current time in milliseconds, so each test message gets its own id.
        // The model name is used when present, with a fallback phrase.
        val message = AlertMessage(
            getString(R.string.alerts_test_subject),
            getString(R.string.alerts_test_text, Build.MODEL ?: "your phone", frequency),
            "test-${System.currentTimeMillis()}",
        )
        val result = withContext(Dispatchers.IO) {
            runCatching { sendTestAlertRelay(message) }.getOrNull() ?: AlertSender.Result.FAILED
        }
        // A GONE result marks the address as unverified ("none"), which disables the test row on
        // the next bind.
        if (result == AlertSender.Result.GONE) app.settings.alertState = "none"
        binding?.let {
            // Only SENT counts as success; GONE, FAILED and an exception all show the failure
            // text.
            Snackbar.make(it.root, when (result) {
                AlertSender.Result.SENT -> R.string.alerts_test_sent
                else -> R.string.alerts_failed
            }, Snackbar.LENGTH_SHORT).show()
        }
        bind()
    }

    private fun background(block: () -> Unit) {
        // The block runs on the IO dispatcher inside runSafely, within the view's lifecycle scope.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { runSafely(block) }
    }

    /**
     * SHA-256 fingerprint of the first APK signer, colon-separated; null when it cannot be read.
     */
    private fun certificateSha256(): String? = try {
        // Any failure, from the package lookup to a missing digest, is caught below and gives
        // null.
        val info = requireContext().packageManager.getPackageInfo(
            requireContext().packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signing = info.signingInfo ?: return null
        val sigs = signing.apkContentsSigners ?: return null
        val sig = sigs.firstOrNull() ?: return null
        // Each digest byte becomes two uppercase hex digits joined by colons; bytes 0x0A and 0xFF
        // give "0A:FF", and 32 SHA-256 bytes give 95 characters.
        MessageDigest.getInstance("SHA-256")
            .digest(sig.toByteArray())
            .joinToString(":") { "%02X".format(it) }
    } catch (_: Throwable) { null }
}
