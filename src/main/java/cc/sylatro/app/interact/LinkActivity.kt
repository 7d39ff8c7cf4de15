package cc.sylatro.app.interact

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LinkActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // one shot: a recreated activity must not open the link a second time
        if (savedInstanceState != null) { finish(); return }

        // A missing extra gives -1, which the id check below treats as no interaction.
        val interactionId = intent.getLongExtra(EXTRA_INTERACTION, -1L)
        val controlId = intent.getStringExtra(EXTRA_CONTROL)
        val app = application as BridgeApp

        lifecycleScope.launch {
            // re-read the control from storage: the extras carry only ids,
            // and the target that gets opened is always the stored one
            val row = withContext(Dispatchers.IO) {
                // Any id below zero skips the storage read, so the link stays null and the failure
                // toast is shown.
                if (interactionId >= 0) app.interactions.get(interactionId) else null
            }
            val link = row?.controls?.firstOrNull { it is Control.Link && it.id == controlId } as? Control.Link
            // Null when linkOpen says NONE or no launch intent exists for the package, both ending
            // in the failure toast.
            val launch = link?.let { open(it) }

            if (launch != null) {
                try {
                    // The target gets its own task rather than joining this short-lived,
                    // no-history activity.
                    startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    // who opened what stays visible in the activity log
                    app.log.system(
                        "audit", "interaction",
                        getString(R.string.interact_link_opened, link!!.label, row!!.agent),
                    )
                    // Opening a link marks only a notice as seen; other kinds keep their state.
                    if (row.kind == IKind.NOTICE) withContext(Dispatchers.IO) { app.interactions.markSeen(row.id) }
                } catch (_: ActivityNotFoundException) {
                    // Nothing on the device handles the intent, so the audit entry and markSeen
                    // are skipped.
                    Toast.makeText(this@LinkActivity, R.string.interact_link_no_app, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@LinkActivity, R.string.interact_link_failed, Toast.LENGTH_SHORT).show()
            }
            // Reached on every branch, so the activity never lingers after the toast or the
            // launch.
            finish()
        }
    }

    /** Turn a link into a launchable intent: a target opens in a viewer,
     *  tel: in the dialer, a package by its launch intent. */
    private fun open(l: Control.Link): Intent? = when (NotifRules.linkOpen(l.target, l.pkg)) {
        NotifRules.LinkOpen.VIEW -> Intent(Intent.ACTION_VIEW, Uri.parse(l.target)).also {
            // https links are marked BROWSABLE
            if (l.target!!.trim().lowercase().startsWith("https:"))
                it.addCategory(Intent.CATEGORY_BROWSABLE)
        }
        NotifRules.LinkOpen.DIAL -> Intent(Intent.ACTION_DIAL, Uri.parse(l.target))
        // getLaunchIntentForPackage returns null when the package has no launchable activity.
        NotifRules.LinkOpen.LAUNCH -> l.pkg?.let { packageManager.getLaunchIntentForPackage(it) }
        NotifRules.LinkOpen.NONE -> null
    }

    companion object {
        private const val EXTRA_INTERACTION = "interaction_id"
        private const val EXTRA_CONTROL = "control_id"

        /** Explicit intent carrying two ids and nothing more; the link
         *  itself is re-read in onCreate. */
        fun intent(ctx: Context, interactionId: Long, controlId: String): Intent =
            Intent(ctx, LinkActivity::class.java)
                .putExtra(EXTRA_INTERACTION, interactionId)
                .putExtra(EXTRA_CONTROL, controlId)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
    }
}
