package cc.sylatro.app.ui.adb

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.adb.SuperPowers
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Two-tap confirmation flow for "Revoke super powers". First tap shows a
 * warning dialog; confirming it performs the revoke. The resulting
 * summary is shown in a follow-up dialog.
 */
object RevokeSuperPowersDialog {

    fun show(f: Fragment, onDone: () -> Unit = {}) {
        val ctx = f.requireContext()
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.revoke_super_title)
            .setMessage(R.string.revoke_super_body)
            .setPositiveButton(R.string.revoke_super_confirm) { _, _ ->
                run(f, onDone)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun run(host: Fragment, onAfterRevoke: () -> Unit) {
        val ctx = host.requireContext()
        val app = ctx.applicationContext as BridgeApp

        // Show progress dialog so the user knows something is happening.
        // Each step reported by the revoke replaces the message.
        val progress = MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.revoke_super_working)
            .setMessage("…")
            .setCancelable(false)
            .show()

        host.lifecycleScope.launch {
            val lines = try {
                SuperPowers.revoke(app) { line ->
                    host.lifecycleScope.launch(Dispatchers.Main) {
                        progress.setMessage(line)
                    }
                }
            } finally {
                progress.dismiss()
            }
            withContext(Dispatchers.Main) {
                // The summary dialog and onAfterRevoke run only if the host is still attached.
                if (!host.isAdded) return@withContext
                MaterialAlertDialogBuilder(host.requireContext())
                    .setTitle(R.string.revoke_super_done_title)
                    .setMessage(summary(lines))
                    .setPositiveButton(R.string.ok, null)
                    .show()
                onAfterRevoke()
            }
        }
    }

    fun summary(lines: List<SuperPowers.Line>): String =
        lines.joinToString("\n") { l ->
            val icon = if (l.ok) "✓" else "✗"
            // A line without a how shows only the icon and what, e.g. "✗ what". With one it shows
            // "✓ what — how".
            val tail = if (l.how != null) " — ${l.how}" else ""
            "$icon ${l.what}$tail"
        }
}
