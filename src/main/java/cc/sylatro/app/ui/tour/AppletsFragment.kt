/*
 * Shows the applets screen: a card that navigates to the dog monitor, buttons that open or share a
 * recipe page, and a list of watches held by agents. Two coroutines are tied to the view's
 * lifecycle and run only while it is STARTED. One mirrors `app.dog.state` into a running badge.
 * The other rebuilds the watch list from `app.watches.tallies()` every ten seconds. The binding
 * exists only between `onCreateView` and `onDestroyView`, so late callbacks read it as nullable
 * and do nothing once the view is gone.
 */
package cc.sylatro.app.ui.tour

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.FragmentAppletsBinding
import cc.sylatro.app.databinding.ItemAgentAppBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppletsFragment : Fragment() {

    /**
     * Set to null in onDestroyView so the fragment stops holding the destroyed view tree.
     */
    private var binding: FragmentAppletsBinding? = null
    /**
     * Throws IllegalStateException if used outside the view's lifetime; code that can run late
     * reads `binding` directly instead.
     */
    private val b get() = checkNotNull(binding)
    /**
     * Throws if the fragment is not attached, and the cast expects the application class to be
     * BridgeApp.
     */
    private val app get() = requireActivity().application as BridgeApp

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAppletsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.dogMonitor.setOnClickListener {
            findNavController().navigate(R.id.dogMonitor)
        }

        // Opens the build-an-applet recipe page; failures to launch are ignored.
        b.buildAppletOpen.setOnClickListener {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BUILD_APPLET_URL)))
            }
        }
        b.buildAppletShare.setOnClickListener {
            // The subject puts the build title after the app name, and the body inserts the recipe
            // page address into the share string's format.
            val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Sylatro: ${getString(R.string.applets_build_title)}")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.applets_build_share_text, BUILD_APPLET_URL))
            startActivity(Intent.createChooser(share, getString(R.string.applets_build_share_title)))
        }

        // Running indicator on the dog monitor card.
        viewLifecycleOwner.lifecycleScope.launch {
            // Cancels the block when the view drops below STARTED and restarts it on the next
            // start, so no updates run while the screen is hidden.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                app.dog.state.collect { s ->
                    binding?.dogMonitorRunning?.visibility =
                        if (s.running) View.VISIBLE else View.GONE
                }
            }
        }

        // Agent watches, refreshed on a ticker so the "today" line stays live
        // while the screen is started.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The list is drawn as soon as each start happens, then every 10 000 ms;
                // cancellation ends the loop through `isActive` or inside `delay`.
                while (isActive) {
                    showAgentApps()
                    delay(10_000)
                }
            }
        }
    }

    /**
     * The watches currently held by agents. Hides the section when there are
     * none, otherwise one row per watch with its label, today's line, its
     * owner and schedule, and a stop button that asks before stopping it.
     */
    private fun showAgentApps() {
        // Returns early when the view is gone, for example if the dialog's stop button is pressed
        // after the view is destroyed.
        val b = binding ?: return
        val watches = app.watches.tallies()
        b.agentAppsPanel.visibility = if (watches.isEmpty()) View.GONE else View.VISIBLE
        // Every call clears and re-inflates all rows, so the list always matches the latest
        // tallies with no stale entries.
        b.agentAppsList.removeAllViews()
        watches.forEach { w ->
            val row = ItemAgentAppBinding.inflate(layoutInflater, b.agentAppsList, true)
            row.agentAppTitle.text = w.spec.label
            // A null today line shows as blank text.
            row.agentAppToday.text = w.todayLine().orEmpty()
            // `expiresAt` is read as epoch milliseconds and formatted as a medium date in the
            // device locale.
            val expiresOn = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(w.expiresAt))
            // Number of tally rules, if the watch keeps a tally.
            val ruleCount = w.spec.tally?.rules?.size ?: 0
            // For example, 3 rules with 5 fired appends a second line showing both numbers; a
            // watch with no tally, or an empty rule list, adds nothing.
            val tallying = if (ruleCount > 0) {
                "\n" + getString(R.string.agent_apps_rules, ruleCount, w.rulesFired)
            } else ""
            row.agentAppMeta.text = getString(
                R.string.agent_apps_by,
                w.agentName,
                w.spec.intervalS,
                expiresOn,
            ) + tallying
            row.agentAppStop.setOnClickListener {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.agent_apps_stop_title, w.spec.label))
                    .setMessage(getString(R.string.agent_apps_stop_body, w.agentName))
                    .setNegativeButton(R.string.agent_apps_stop_cancel, null)
                    .setPositiveButton(R.string.agent_apps_stop) { _, _ ->
                        app.watches.stopByOwner(w.id)
                        // Redraws at once so the stopped watch disappears without waiting up to
                        // ten seconds for the ticker.
                        showAgentApps()
                    }
                    .show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private companion object {
        const val BUILD_APPLET_URL = "https://app-site.example/recipes/build-an-applet/"
    }
}
