/*
 * Shows an email dialog prefilled from saved settings, checks the typed address locally, and only
 * then subscribes it through the app's alert relay on the IO dispatcher. The positive button is
 * built with a null handler and given its own listener once the dialog is shown, so a failed check
 * leaves the dialog open. Each subscribe outcome maps to one Snackbar message, and the caller's
 * callback runs after it.
 */
package cc.sylatro.app.ui.home

import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.util.Patterns
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.alerts.AlertRelay
import cc.sylatro.app.databinding.SettingsDialogFieldBinding
import cc.sylatro.app.ui.EmailSuffixChips
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The shared email prompt: asks for an address and subscribes it with the
 * alert relay, which may send a verification email.
 */
object EmailPrompt {

    /**
     * Ask for the address and subscribe it. [done] runs on the main thread
     * after Send regardless of the outcome, so the caller can refresh its
     * state; outcome feedback rides a Snackbar on the fragment.
     */
    fun ask(f: Fragment, done: () -> Unit) {
        val app = f.requireActivity().application as BridgeApp
        val b = SettingsDialogFieldBinding.inflate(f.layoutInflater)
        b.field1.hint = f.getString(R.string.alerts_recipient_hint)
        b.field2.visibility = View.GONE
        b.input1.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Characters typed past 254 are dropped by the filter, so validation never sees a longer
        // address.
        b.input1.filters = arrayOf(InputFilter.LengthFilter(254))
        // A null saved address shows an empty field.
        b.input1.setText(app.settings.alertEmail ?: "")
        EmailSuffixChips.attach(b.root, b.input1)
        val dialog = MaterialAlertDialogBuilder(f.requireContext())
            .setTitle(R.string.email_verify_title)
            .setMessage(R.string.email_verify_body)
            .setView(b.root)
            .setPositiveButton(R.string.email_verify_send, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The listener is attached here because the builder's own positive handler would dismiss
        // the dialog on every click, including invalid ones.
        dialog.setOnShowListener {
            // Own click listener so an invalid address keeps the dialog open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val addr = b.input1.text?.toString()?.trim()?.lowercase() ?: ""
                if (!Patterns.EMAIL_ADDRESS.matcher(addr).matches()) {
                    b.field1.error = f.getString(R.string.alerts_recipient_invalid)
                    return@setOnClickListener
                }
                dialog.dismiss()
                // The coroutine runs in the view lifecycle scope, so it is cancelled if the
                // fragment's view is destroyed first, and then neither the Snackbar nor done runs.
                f.viewLifecycleOwner.lifecycleScope.launch {
                    val outcome = withContext(Dispatchers.IO) {
                        app.alerts.subscribe(addr, label = "You")
                    }
                    snack(f, when (outcome) {
                        AlertRelay.Subscribe.CONFIRMED ->
                            f.getString(R.string.email_verify_done)
                        AlertRelay.Subscribe.PENDING ->
                            f.getString(R.string.email_verify_sent, addr)
                        AlertRelay.Subscribe.BAD_EMAIL ->
                            f.getString(R.string.alerts_recipient_invalid)
                        AlertRelay.Subscribe.RATE_LIMITED ->
                            f.getString(R.string.alerts_rate_limited)
                        AlertRelay.Subscribe.FAILED ->
                            f.getString(R.string.alerts_failed)
                    })
                    // This runs for every outcome, FAILED included, once the message has been
                    // shown.
                    done()
                }
            }
        }
        dialog.show()
    }

    /**
     * Nothing is shown when the fragment currently has no view.
     */
    private fun snack(f: Fragment, text: String) {
        f.view?.let { Snackbar.make(it, text, Snackbar.LENGTH_LONG).show() }
    }
}
