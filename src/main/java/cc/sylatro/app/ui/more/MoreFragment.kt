/*
 * Builds the overflow page from a fixed set of included row layouts, giving each one an icon, a
 * label and a click action. onCreateView inflates the binding, onViewCreated pads the toolbar for
 * the status bar and wires every row through row(), and onDestroyView drops the binding. Most rows
 * navigate inside the nav graph. Two rows share the access destination and differ only by their
 * "kind" argument, while relay, control center and link web view start their own activities. The
 * link web view row is hidden unless feedback uploading is configured.
 */
package cc.sylatro.app.ui.more

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.databinding.FragmentMoreBinding
import cc.sylatro.app.databinding.MoreRowBinding
import cc.sylatro.app.feedback.ReportKind
import cc.sylatro.app.relay.RelayActivity
import cc.sylatro.app.ui.feedback.openReport
import cc.sylatro.app.update.UpdateDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The "More" overflow page: a list of rows, each leading to its dedicated page or action.
 */
class MoreFragment : Fragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView, and is null outside that
     * window so the fragment does not keep a destroyed view hierarchy alive.
     */
    private var _b: FragmentMoreBinding? = null
    /**
     * Non-null accessor for use while the view exists; reading it before onCreateView or after
     * onDestroyView throws a NullPointerException.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        _b = FragmentMoreBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Uses the top status-bar inset as the toolbar's top padding so its content sits below the
        // status bar, and returns the insets unchanged so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(b.toolbar) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.updatePadding(top = top)
            insets
        }

        row(b.openActivity, R.drawable.ic_nav_activity, R.string.more_activity) {
            findNavController().navigate(R.id.activity)
        }
        row(b.features, R.drawable.ic_toggle, R.string.more_features) {
            findNavController().navigate(R.id.features)
        }
        row(b.access, R.drawable.ic_shield, R.string.more_access) {
            // Uses the same destination as the software row below; only the "kind" argument,
            // "hardware" here, tells the two rows apart.
            findNavController().navigate(R.id.access, bundleOf("kind" to "hardware"))
        }
        row(b.softwareAccess, R.drawable.ic_shield, R.string.more_software_access) {
            findNavController().navigate(R.id.access, bundleOf("kind" to "software"))
        }
        row(b.networkDevices, R.drawable.ic_computer, R.string.network_devices_title) {
            findNavController().navigate(R.id.networkDevices)
        }
        row(b.tailscaleSetup, R.drawable.ic_shield, R.string.more_tailscale_setup) {
            findNavController().navigate(R.id.tailscaleSetup)
        }
        row(b.adbSetup, R.drawable.ic_settings, R.string.more_adb_setup) {
            findNavController().navigate(R.id.adbSetup)
        }
        row(b.relay, R.drawable.ic_shield, R.string.more_relay) {
            startActivity(Intent(requireContext(), RelayActivity::class.java))
        }
        row(b.controlCenter, R.drawable.ic_settings, R.string.more_control_center) {
            startActivity(Intent(requireContext(), cc.sylatro.app.platform.ControlCenterActivity::class.java))
        }
        // The link web view row is only offered when feedback uploading is configured.
        if (cc.sylatro.app.feedback.FeedbackUploader.configured) {
            row(b.linkWebView, R.drawable.ic_computer, R.string.more_link_web_view) {
                startActivity(Intent(requireContext(), cc.sylatro.app.remoteview.LinkWebViewActivity::class.java))
            }
        } else {
            // The row is hidden rather than left unwired, so no row without an icon, title or
            // action is shown.
            b.linkWebView.root.visibility = View.GONE
        }
        row(b.settings, R.drawable.ic_settings, R.string.more_settings) {
            findNavController().navigate(R.id.settings)
        }
        row(b.reportBug, R.drawable.feedback_ic_bug, R.string.more_report_bug) {
            openReport(this, ReportKind.BUG, "More")
        }
        row(b.requestFeature, R.drawable.feedback_ic_lightbulb, R.string.more_request_feature) {
            openReport(this, ReportKind.FEATURE, "More")
        }
        row(b.myReports, R.drawable.ic_nav_activity, R.string.more_my_reports) {
            findNavController().navigate(R.id.myReports)
        }
        row(b.checkUpdates, R.drawable.ic_download, R.string.more_check_updates) {
            UpdateDialog.checkForUpdates(requireActivity(), true)
        }
        row(b.about, R.drawable.ic_info, R.string.more_about) {
            showAbout()
        }
        row(b.whatCan, R.drawable.feedback_ic_lightbulb, R.string.more_what_can) {
            findNavController().navigate(R.id.whatCan)
        }
    }

    /**
     * Fills one row with a drawable resource, a string resource and a click handler. Every row in
     * onViewCreated goes through here, so a change to how rows are set up applies to all of them.
     */
    private fun row(r: MoreRowBinding, icon: Int, title: Int, onClick: () -> Unit) {
        r.icon.setImageResource(icon)
        r.title.setText(title)
        r.root.setOnClickListener { onClick() }
    }

    /** The app-info dialog: version, build type and commit, with a link to the privacy policy. */
    private fun showAbout() {
        // The cast needs the application object to be a BridgeApp; any other Application type
        // throws a ClassCastException here.
        val app = requireActivity().application as BridgeApp
        // The body string takes the result of appVersion followed by two fixed arguments. The
        // neutral button opens the privacy policy, and the positive button only dismisses the
        // dialog.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.more_about_title)
            .setMessage(getString(R.string.more_about_body, appVersion(app), "release", "8c82560e38e1"))
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.settings_privacy_policy) { _, _ ->
                cc.sylatro.app.ui.home.UiActions.openPrivacyPolicy(requireContext())
            }
            .show()
    }

    /**
     * Clears the binding once the view is gone, keeping _b null whenever no view exists.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
