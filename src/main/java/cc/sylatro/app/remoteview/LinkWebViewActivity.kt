/*
 * Shows and controls the pairing of this device with the remote-view web portal, in either the
 * full activity mode or the applet-only mode picked by an intent extra. onCreate wires the
 * buttons, turns remote view on in full mode, fetches a one-use code when no link exists, and
 * starts two coroutines that run only while the activity is started. One redraws on every change
 * of the linked value. The other redraws every second for the countdown and polls the server every
 * third second. render() builds every view from the fields code, loading, setupFailed and
 * manualSetup plus linked.value, so each handler that changes a field calls render() afterwards.
 */
package cc.sylatro.app.remoteview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.ActivityLinkWebViewBinding
import cc.sylatro.app.feedback.InstallIdentity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pairing and stopping controls for the remote-view web portal, either for
 * the full activity view or for the pet-monitor applet only.
 */
class LinkWebViewActivity : AppCompatActivity() {

    private val app get() = application as BridgeApp
    private lateinit var binding: ActivityLinkWebViewBinding

    /**
     * The last fetched one-use code. It is null before the first fetch, while a fetch runs, after
     * a failed fetch and once a new link has been detected.
     */
    private var code: RemoteView.Code? = null
    private var loading = false
    private var setupFailed = false
    private var manualSetup = false
    /**
     * Read from the launching intent on each access; a missing extra gives false, which selects
     * the full activity mode.
     */
    private val appletOnly get() =
        intent.getBooleanExtra("applet_only", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLinkWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the toolbar top and the scroll bottom by the system bar sizes and returns the
        // insets unchanged, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = bars.top)
            binding.scroll.updatePadding(bottom = bars.bottom)
            insets
        }

        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.copy.setOnClickListener {
            // Does nothing without a code; copies the raw code without the dash grouping that
            // pretty() adds.
            val c = code?.code ?: return@setOnClickListener
            val clipboard = getSystemService(ClipboardManager::class.java)
            clipboard.setPrimaryClip(ClipData.newPlainText("Linkora code", c))
            Toast.makeText(this, R.string.link_web_view_copied, Toast.LENGTH_SHORT).show()
        }

        binding.share.setOnClickListener {
            // The shared text carries both the portal URL and the dash-grouped code.
            val current = code ?: return@setOnClickListener
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.link_web_view_share_subject))
                putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.link_web_view_share_text, current.url, pretty(current.code)),
                )
            }
            startActivity(Intent.createChooser(intent, null))
        }

        binding.openPortal.setOnClickListener {
            // A linked device opens the portal with its install id (if known).
            // Otherwise the still valid one-use code's URL is opened, or a new
            // code is fetched.
            val target = if (app.remoteView.linked.value != null) {
                val id = InstallIdentity.status(this)?.installId
                val builder = Uri.parse("https://linkora.example/myapps/").buildUpon()
                if (id != null) builder.appendQueryParameter("device", id)
                builder.fragment(if (appletOnly) "dog" else "activity")
                builder.build().toString()
            } else {
                // Compares against wall-clock milliseconds; an expired or missing code yields
                // null, which falls through to fetchCode().
                code?.takeIf { it.expiresAt > System.currentTimeMillis() }?.url
            }
            if (target != null) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
            } else {
                fetchCode()
            }
        }

        binding.manualSetup.setOnClickListener {
            manualSetup = !manualSetup
            render()
        }

        binding.privacyToggle.setOnClickListener {
            // Any state other than VISIBLE counts as hidden, so the first tap shows the details.
            val nextVisible = binding.privacyDetails.visibility != View.VISIBLE
            binding.privacyDetails.visibility = if (nextVisible) View.VISIBLE else View.GONE
            binding.privacyToggle.setText(
                if (nextVisible) R.string.link_web_view_privacy_hide
                else R.string.link_web_view_privacy,
            )
        }

        // While a fetch is running, fetchCode() returns at once, so repeated taps start no second
        // request.
        binding.newCode.setOnClickListener { fetchCode() }

        /* Im Activity-Modus wird die Fernansicht abgeschaltet; im
         * Haustier-Monitor-Modus wird nach Rückfrage nur das
         * Haustier-Backend deaktiviert. */
        binding.turnOff.setOnClickListener {
            if (appletOnly) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.link_web_view_delete_title)
                    .setMessage(R.string.link_web_view_delete_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.link_web_view_device_only) { _, _ ->
                        app.remoteView.setDogBackend(false)
                        app.log.system(
                            "audit",
                            "setting",
                            "Pet monitor web portal deletion requested",
                        )
                        finish()
                    }
                    .show()
            } else {
                // In full mode remote view is switched off immediately, with no confirmation
                // dialog.
                app.remoteView.enabled = false
                app.log.system(
                    "audit",
                    "setting",
                    getString(
                        R.string.settings_changed_remote_view,
                        getString(R.string.home_off),
                    ),
                )
                finish()
            }
        }

        // Opening the screen in full mode turns remote view on as a side effect; the audit entry
        // is written only when it was off before.
        if (!appletOnly && !app.remoteView.enabled) {
            app.remoteView.enabled = true
            app.log.system(
                "audit",
                "setting",
                getString(R.string.settings_changed_remote_view, getString(R.string.home_on)),
            )
        }

        binding.toolbar.setTitle(
            if (appletOnly) R.string.link_web_view_applet_title
            else R.string.link_web_view_title,
        )
        val tablet = app.remoteView.deviceType() == "tablet"
        // Falls back to Build.MODEL when the global device_name setting is missing or blank.
        val deviceName = Settings.Global.getString(contentResolver, "device_name")
            ?.takeIf { it.isNotBlank() } ?: Build.MODEL
        binding.deviceName.text = getString(
            R.string.link_web_view_device,
            deviceName,
            getString(if (tablet) R.string.link_web_view_tablet else R.string.link_web_view_phone),
        )
        binding.steps.setText(
            if (appletOnly) R.string.link_web_view_applet_steps
            else R.string.link_web_view_steps,
        )
        binding.privacyDetails.setText(
            if (appletOnly) R.string.link_web_view_applet_privacy
            else R.string.link_web_view_activity_privacy,
        )
        if (appletOnly) binding.turnOff.setText(R.string.link_web_view_device_only)
        render()

        // A device that is already linked gets no code on opening.
        if (app.remoteView.linked.value == null) fetchCode()
        // Jede Änderung der Verknüpfung neu darstellen.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection below STARTED and restarts it on return, so
            // nothing renders while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                app.remoteView.linked.collect { render() }
            }
        }
        /* Jede Sekunde neu zeichnen (Restlaufzeit des Codes) und alle drei
         * Sekunden den Verknüpfungsstatus beim Server abfragen; eine neue
         * Verknüpfung wird protokolliert und verwirft den angezeigten Code. */
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The counter restarts at 0 each time the block restarts, so the first poll after
                // a resume comes three seconds later.
                var tick = 0
                while (true) {
                    delay(1000)
                    render()
                    tick++
                    if (tick % 3 == 0) {
                        val before = app.remoteView.linked.value
                        // A failing refresh becomes null, so an error neither logs nor clears the
                        // code. Comparing against the value captured before the call detects a new
                        // link: before null and after an id gives one audit entry, and the
                        // displayed code is dropped.
                        val after = runCatching { app.remoteView.refresh() }.getOrNull()
                        if (after != null && after != before) {
                            app.log.system(
                                "audit",
                                "setting",
                                getString(R.string.remote_view_linked_audit, after),
                            )
                            code = null
                            render()
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups the code in fours, for example ABCDEFGHIJ becomes ABCD-EFGH-IJ; a trailing shorter
     * group is kept.
     */
    private fun pretty(c: String): String = c.chunked(4).joinToString("-")

    /** Liest einen frischen, zeitlich begrenzten Einwegcode. */
    private fun fetchCode() {
        // The loading flag blocks overlapping fetches. Clearing code and setupFailed before
        // render() makes the screen show the loading state instead of a stale code or error.
        if (loading) return
        loading = true
        setupFailed = false
        code = null
        render()
        lifecycleScope.launch {
            try {
                // On failure code stays null and setupFailed is set; loading is cleared on both
                // paths before the final redraw.
                code = app.remoteView.linkCode()
            } catch (e: Exception) {
                setupFailed = true
            }
            loading = false
            render()
        }
    }

    private fun render() {
        val current = code
        // Integer division truncates to whole seconds. With expiresAt 90,500 ms ahead this gives
        // 90, which the note shows as 1 minute 30 seconds.
        val remaining = current
            ?.let { (it.expiresAt - System.currentTimeMillis()) / 1000 }
            ?: 0L
        // A null code counts as expired, which also disables copy and share below.
        val expired = current == null || remaining <= 0

        if (current != null && !expired) {
            binding.code.text = pretty(current.code)
            binding.codeNote.text =
                getString(R.string.link_web_view_code_note, remaining / 60, remaining % 60)
        } else {
            // Chooses between two fixed placeholder patterns, one for loading and one for no code.
            binding.code.text = when {
                loading -> "\u00b7\u00b7\u00b7\u00b7-\u00b7\u00b7\u00b7\u00b7"
                else -> "\u2013\u2013\u2013\u2013-\u2013\u2013\u2013\u2013"
            }
            // The note's priority: an existing but expired code, then loading, then a code
            // consumed by a link, then failure or not linked.
            if (current != null) {
                binding.codeNote.setText(R.string.link_web_view_code_expired)
            } else if (loading) {
                binding.codeNote.setText(R.string.link_web_view_code_loading)
            } else if (app.remoteView.linked.value != null) {
                binding.codeNote.setText(R.string.link_web_view_code_used)
            } else {
                binding.codeNote.setText(
                    if (setupFailed) R.string.link_web_view_setup_failed
                    else R.string.link_web_view_not_linked,
                )
            }
        }

        val linkedId = app.remoteView.linked.value
        val linked = linkedId != null
        binding.openPortal.setText(
            if (linked) R.string.link_web_view_open else R.string.link_web_view_connect,
        )
        // The portal button is disabled only while a fetch runs on an unlinked device, because its
        // click would otherwise fetch a code.
        binding.openPortal.isEnabled = linked || !loading
        /* Ein bereits verknüpftes Gerät zeigt weder Code-Feld noch manuelle
         * Einrichtung; der Portal-Button öffnet dann direkt die Webseite. */
        binding.manualSetup.isVisible = !linked
        // The code panel needs both no link and the manual setup toggle turned on.
        binding.codePanel.isVisible = !linked && manualSetup
        binding.copy.isEnabled = !expired
        binding.share.isEnabled = !expired
        binding.newCode.isVisible = !loading
        // The linked id wins over failure, and failure wins over loading, so a stale setupFailed
        // never hides an existing link.
        binding.status.text = linkedId?.let {
            getString(R.string.link_web_view_linked, it)
        } ?: when {
            setupFailed -> getString(R.string.link_web_view_setup_failed)
            loading -> getString(R.string.link_web_view_code_loading)
            else -> getString(R.string.link_web_view_not_linked)
        }
    }
}
