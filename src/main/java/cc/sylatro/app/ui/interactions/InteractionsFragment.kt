/*
 * Shows the user's interactions as a filterable list, with an inbox tab and an applets tab. When
 * the repository signals a change, the whole list is reloaded on the IO dispatcher into `all`, and
 * `render` rebuilds the rows from it. `render` first reduces each stacked run to one row, then
 * applies the checked chip filter, then submits the rows to the adapter. The adapter calls back
 * into `open`, `answer`, `close`, `markSeenIfNotice` and `loadThumb`, which launch repository work
 * on the view's lifecycle scope. Row expansion overrides move between the adapter,
 * `restoredOverrides` and the saved bundle, so they must be restored before the adapter is built.
 */
package cc.sylatro.app.ui.interactions

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.FragmentInteractionsBinding
import cc.sylatro.app.interact.IKind
import cc.sylatro.app.interact.IStatus
import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.planned.OwnerToolsActivity
import cc.sylatro.app.ui.MainActivity
import cc.sylatro.app.ui.feedback.decodeFileThumb
import cc.sylatro.app.ui.feedback.handleFeedbackMenu
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class InteractionsFragment : Fragment() {
    private var _binding: FragmentInteractionsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; code that resumes after a suspension
     * reads `_binding` instead, so a destroyed view is skipped rather than throwing.
     */
    private val binding get() = _binding!!
    private val app get() = requireActivity().application as BridgeApp
    private var adapter: InteractionsAdapter? = null
    private var tab = 0
    private val drafts = Drafts()
    /**
     * With the default per-entry size of 1, this holds at most 24 decoded thumbnails, keyed by
     * image name.
     */
    private val thumbs = LruCache<String, Bitmap>(24)
    private var all: List<Interaction> = emptyList()
    /**
     * Holds expansion state while no adapter exists, from onCreate until onViewCreated and again
     * after onDestroyView.
     */
    private var restoredOverrides: Map<Long, Boolean> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let { b ->
            val ids = b.getLongArray(KEY_IDS)
            val open = b.getBooleanArray(KEY_OPEN)
            if (ids != null && open != null) {
                // Pairs the two saved arrays by index, so ids [7, 9] with open [true, false]
                // become {7=true, 9=false}; onSaveInstanceState writes both arrays from the same
                // key order.
                restoredOverrides = ids.indices.associate { ids[it] to open[it] }
            }
        }
        // getInt returns 0 for a missing key, so the argument fallback applies only when there is
        // no saved state at all.
        tab = savedInstanceState?.getInt(KEY_TAB)
            ?: if (arguments?.getBoolean("showApplets") == true) TAB_APPLETS else 0
        // Consuming the flag means a later fresh creation from the same arguments starts on tab 0.
        arguments?.remove("showApplets")
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _binding = FragmentInteractionsBinding.inflate(i, c, false)
        return binding.root
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbar) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Only the top padding follows the status bar, and the insets are returned unconsumed
            // so other views still receive them.
            view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom); insets
        }
        // shortcut chips open the owner tools rather than filtering the list
        listOf("Files" to "files", "Shared" to "shares").forEach { (label, filter) ->
            Chip(requireContext()).apply {
                text = label; isCheckable = false
                setOnClickListener {
                    startActivity(Intent(requireContext(), OwnerToolsActivity::class.java).putExtra("filter", filter))
                }
            }.let { binding.chips.addView(it) }
        }
        binding.toolbar.inflateMenu(R.menu.feedback_overflow)
        // The tab is read at click time, so the feedback label follows the tab currently shown.
        binding.toolbar.setOnMenuItemClickListener { handleFeedbackMenu(it, if (tab == TAB_APPLETS) "Applets" else "Interactions") }

        // The stored tab is selected before the listener is attached, so this selection fires no
        // callback; showTab applies the visibility directly instead.
        binding.tabs.getTabAt(tab)?.select()
        showTab()
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(t: TabLayout.Tab) { tab = t.position; showTab() }
            override fun onTabReselected(t: TabLayout.Tab) {}
            override fun onTabUnselected(t: TabLayout.Tab) {}
        })

        val ad = InteractionsAdapter(drafts, ::open, ::markSeenIfNotice, ::answer, ::close,
            { link, anchor -> InteractionUi.openLink(anchor, link) }, ::loadThumb)
        // Restored overrides are in place before the first submitList, so rows bind with their
        // saved expansion.
        ad.overrides.putAll(restoredOverrides)
        adapter = ad
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = ad
        (binding.list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        // a waiting row can be closed by swiping it aside
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun getSwipeDirs(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int {
                val i = vh.bindingAdapterPosition
                // The holder's position can be stale while the list is updating, so a position out
                // of range disables swiping instead of failing.
                if (i == RecyclerView.NO_POSITION || i >= ad.itemCount) return 0
                val row = ad.interactionAt(i) ?: return 0
                return if (InteractionUi.waiting(row)) ItemTouchHelper.LEFT else 0
            }
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                val i = vh.bindingAdapterPosition
                if (i == RecyclerView.NO_POSITION) return
                val row = ad.interactionAt(i) ?: return
                // The swiped view has already slid away; rebinding it brings it back, and the row
                // leaves only when the stored close triggers a reload.
                ad.notifyItemChanged(i)   // spring back; the list refreshes once the close is stored
                close(row)
            }
        }).attachToRecyclerView(binding.list)

        // A chip change re-filters the cached `all` without reloading from the repository.
        binding.chips.setOnCheckedStateChangeListener { _, _ -> render() }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // repeatOnLifecycle restarts this block on each return to STARTED, so the first
                // signal after a restart loads immediately.
                var first = true
                app.interactions.changed.collectLatest {
                    // collectLatest cancels a pending delay or load when a newer signal arrives,
                    // so a burst of signals within 300 ms ends in a single reload.
                    if (!first) delay(300)   // coalesce bursts of change signals
                    first = false
                    all = withContext(Dispatchers.IO) { app.interactions.listAll() }
                    render()
                }
            }
        }
    }

    private fun showTab() {
        val b = _binding ?: return
        b.inbox.visibility = if (tab == TAB_APPLETS) View.GONE else View.VISIBLE
        b.applets.visibility = if (tab == TAB_APPLETS) View.VISIBLE else View.GONE
    }

    /** A stacked run shows one row: its member awaiting an answer, else the
     *  first by stack index; the rest of the run is hidden. */
    private fun grouped(list: List<Interaction>): List<Interaction> {
        // Example: a run with ids 3 (index 0), 4 (index 0) and 5 (index 1) sorts to 3, 4, 5; it
        // shows 5 if only 5 is waiting, otherwise 3.
        val representative = list.filter { it.stack != null }
            .groupBy { it.agentId to it.stack }
            .mapValues { (_, runmates) ->
                runmates.sortedWith(compareBy({ it.stackIndex }, { it.id }))
                    .let { ms -> ms.firstOrNull { InteractionUi.waiting(it) } ?: ms.first() }.id
            }
        // Unstacked rows always pass, and the original order of the list is kept.
        return list.filter { it.stack == null || representative[it.agentId to it.stack] == it.id }
    }

    private fun render() {
        val b = _binding ?: return
        val rows = grouped(all)
        // With no chip checked, checkedChipId is View.NO_ID and falls to the unfiltered branch.
        val shown = when (b.chips.checkedChipId) {
            R.id.chip_questions -> rows.filter(InteractionUi::isQuestion)
            R.id.chip_notices -> rows.filter { !InteractionUi.isQuestion(it) }
            R.id.chip_open -> rows.filter(InteractionUi::waiting)
            else -> rows
        }
        adapter?.submitList(InteractionRow.of(shown))
        b.empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        b.list.visibility = if (shown.isNotEmpty()) View.VISIBLE else View.GONE
        if (shown.isEmpty()) {
            // The same empty space explains either emptiness truthfully.
            val (head, body) = when {
                // items exist, but the active filter hides them all
                all.isNotEmpty() && b.chips.checkedChipId != R.id.chip_all && b.chips.checkedChipId != View.NO_ID ->
                    null to getString(
                        when (b.chips.checkedChipId) {
                            R.id.chip_questions -> R.string.interactions_empty_questions
                            R.id.chip_notices -> R.string.interactions_empty_notices
                            else -> R.string.interactions_empty_open
                        },
                    )
                else -> getString(R.string.interactions_empty_title) to getString(R.string.interactions_empty_body)
            }
            // A null head hides the title, leaving only the filter-specific line.
            b.emptyTitle.visibility = if (head != null) View.VISIBLE else View.GONE
            b.emptyTitle.text = head
            b.emptyBody.text = body
        }
    }

    /** Open an interaction: text items go to the activity's text panel,
     *  everything else to the detail screen. */
    private fun open(i: Interaction) {
        // Text items never reach the navigator, even when the host is not a MainActivity and
        // nothing opens.
        if (i.kind == IKind.TEXT) {
            (activity as? MainActivity)?.showTextPanel(i.id)
            return
        }
        findNavController().navigate(
            R.id.interactionDetail, bundleOf("interactionId" to i.id),
        )
    }

    private fun markSeenIfNotice(i: Interaction) {
        // Questions stay pending until answered, so only pending notices are marked as seen when
        // shown; failures are swallowed.
        if (InteractionUi.isQuestion(i) || i.status != IStatus.PENDING) return
        val repo = app.interactions
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { repo.markSeen(i.id) } }
        }
    }

    private fun answer(i: Interaction, buttonId: String?, values: Map<String, String>) {
        val repo = app.interactions
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { repo.answer(i.id, buttonId, values) }
            }
            // The view may have been destroyed during the IO call; the result is then dropped,
            // including the draft clearing.
            val b = _binding ?: return@launch
            result.onSuccess {
                drafts.clear(i.id)
                // Records an expansion override of true for the answered row, which keeps its
                // expansion state across later list submissions.
                adapter?.overrides?.put(i.id, true)
                Snackbar.make(b.root, getString(R.string.interactions_sent_snack, InteractionUi.agentName(i)), Snackbar.LENGTH_SHORT).show()
            }.onFailure {
                // The draft is kept so the answer can be retried.
                Snackbar.make(
                    b.root,
                    getString(R.string.interactions_answer_failed, it.message ?: it.javaClass.simpleName),
                    Snackbar.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun close(i: Interaction) {
        val repo = app.interactions
        viewLifecycleOwner.lifecycleScope.launch {
            // a stacked row closes its whole run
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Both the stack and the single dismiss run inside runCatching, so a failure
                    // is only observed through the result.
                    if (InteractionUi.isStack(i)) repo.dismissStack(i) else repo.dismiss(i.id)
                }
            }
            // A failed close keeps the draft and shows no closed message.
            if (result.isFailure) return@launch
            // The draft is cleared even when the view is gone; only the snackbar needs a live
            // binding.
            drafts.clear(i.id)
            val b = _binding ?: return@launch
            Snackbar.make(b.root, getString(R.string.interactions_closed_snack, InteractionUi.agentName(i)), Snackbar.LENGTH_SHORT).show()
        }
    }

    /** Load the row's image thumbnail off the main thread, cached by image name. */
    private fun loadThumb(i: Interaction, into: ImageView) {
        val id = i.image ?: return
        // The tag marks which image this view currently wants, so late results for a recycled view
        // can be recognised.
        into.tag = id
        thumbs[id]?.let { into.setImageBitmap(it); return }
        // Clears the bitmap left from a previous row while the new one decodes.
        into.setImageDrawable(null)
        val repo = app.interactions
        // A 240 dp target in pixels; at density 2.75 that gives 660.
        val target = (240 * resources.displayMetrics.density).toInt()
        viewLifecycleOwner.lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                repo.imageFile(id)?.let { runCatching { decodeFileThumb(it.path, target) }.getOrNull() }
            }
            // Cached even when the view has since been recycled, so the row gets a hit when it
            // binds again.
            bmp?.let { thumbs.put(id, it) }
            if (into.tag != id) return@launch   // recycled to another row meanwhile
            // A missing file or a failed decode hides the image view instead of leaving it blank.
            if (bmp != null) into.setImageBitmap(bmp) else into.visibility = View.GONE
        }
    }

    // Row expansion survives recreation; without an adapter the restored copy is saved.

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // After onDestroyView the adapter is null, so the copy kept there is saved instead.
        val ov = adapter?.overrides ?: restoredOverrides
        outState.putLongArray(KEY_IDS, ov.keys.toLongArray())
        // Booleans are read in the same key order as the id array so the two arrays stay aligned
        // by index.
        outState.putBooleanArray(KEY_OPEN, ov.keys.map { ov[it] == true }.toBooleanArray())
        outState.putInt(KEY_TAB, tab)
    }

    override fun onDestroyView() {
        // A copy outlives the adapter, so expansion survives the view being rebuilt from the back
        // stack.
        adapter?.let { restoredOverrides = HashMap(it.overrides) }
        adapter = null
        super.onDestroyView()
        // The binding is cleared last, after super has finished tearing the view down.
        _binding = null
    }

    private companion object {
        /**
         * Matches the position of the applets tab in the tab layout; position 0 is the inbox.
         */
        const val TAB_APPLETS = 1
        const val KEY_IDS = "interactions.expanded.ids"
        const val KEY_OPEN = "interactions.expanded.open"
        const val KEY_TAB = "interactions.tab"
    }
}
