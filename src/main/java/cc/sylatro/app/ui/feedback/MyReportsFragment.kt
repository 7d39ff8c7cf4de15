/*
 * Shows the reports the user has filed as a list that can be filtered by chips. Once the view
 * exists, a coroutine collects the store's `changed` flow while the view is STARTED, and each
 * emission reloads up to 1000 reports on IO into `all` and then calls `show()`. `show()` filters
 * `all` by the checked chip and hands the result to the adapter. A separate IO job runs
 * `FeedbackStatusSync.freshen`. The binding lives only from `onCreateView` to `onDestroyView`, and
 * tapping a row navigates to `reportDetail` with the report id.
 */
package cc.sylatro.app.ui.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.FeedbackReportRowBinding
import cc.sylatro.app.databinding.FragmentMyReportsBinding
import cc.sylatro.app.feedback.FeedbackStatusSync
import cc.sylatro.app.feedback.Report
import cc.sylatro.app.feedback.ReportKind
import cc.sylatro.app.feedback.ReportStatus
import cc.sylatro.app.feedback.StatusMachine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The inbox: everything you've filed, its remote number, its status, its last kick. */
class MyReportsFragment : Fragment() {

    private var _b: FragmentMyReportsBinding? = null
    /**
     * Non-null only between `onCreateView` and `onDestroyView`, so reading it outside that window
     * throws.
     */
    private val b get() = _b!!
    private val adapter = Adapter(onClick = {
        findNavController().navigate(R.id.reportDetail, bundleOf("reportId" to it.id))
    })
    /**
     * Master list from the latest load; every filter change re-filters this list instead of
     * reloading it.
     */
    private var all: List<Report> = emptyList()

    private val app get() = requireActivity().application as BridgeApp

    override fun onCreateView(inf: LayoutInflater, c: ViewGroup?, s: Bundle?) =
        FragmentMyReportsBinding.inflate(inf, c, false).also { _b = it }.root

    override fun onViewCreated(v: View, state: Bundle?) {
        // Returns the insets unconsumed, so child views still receive them after the toolbar and
        // list are padded.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, insets ->
            b.toolbar.updatePadding(top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            b.list.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }

        b.list.adapter = adapter
        // Filtering is pure presentation — re-derive the visible slice from the
        // master list rather than re-querying the store for a different view.
        b.filters.setOnCheckedStateChangeListener { _, _ -> show() }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // `repeatOnLifecycle` cancels this collection when the view stops and starts it
                // again on the next start.
                app.feedback.changed.collect { load() }
            }
        }
        // Pull fresh statuses in the background; the changed-flow above
        // repaints when the store actually moves.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            FeedbackStatusSync.freshen(app)
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    private suspend fun load() {
        all = withContext(Dispatchers.IO) {
            // A failing store read becomes an empty list, so the screen shows the plain empty
            // message.
            runCatching { app.feedback.list(limit = 1000) }.getOrDefault(emptyList())
        }
        show()
    }

    private fun show() {
        // Reads `_b` instead of `b`, so a call after `onDestroyView` returns quietly instead of
        // throwing.
        val b = _b ?: return
        val view = all.filter {
            when (b.filters.checkedChipId) {
                R.id.filter_bugs -> it.kind == ReportKind.BUG
                R.id.filter_features -> it.kind == ReportKind.FEATURE
                // Here "open" means any status except CONFIRMED; with no chip checked, every
                // report passes.
                R.id.filter_open -> it.status != ReportStatus.CONFIRMED
                else -> true
            }
        }
        adapter.submitList(view)
        b.empty.isVisible = view.isEmpty()
        // Chooses the message by what caused the empty view: if `all` holds only bugs and the
        // features chip is checked, `view` is empty but `all` is not, so the filtered message
        // shows.
        b.empty.setText(
            if (all.isEmpty()) R.string.feedback_empty else R.string.feedback_empty_filtered,
        )
        b.list.isGone = view.isEmpty()
    }

    private class Adapter(private val onClick: (Report) -> Unit) :
        ListAdapter<Report, Adapter.Holder>(DIFF) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(
                FeedbackReportRowBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false,
                ),
            )

        override fun onBindViewHolder(h: Holder, position: Int) {
            val r = getItem(position)
            val ctx = h.b.root.context
            val bug = r.kind == ReportKind.BUG

            h.b.icon.setImageResource(
                if (bug) R.drawable.feedback_ic_bug else R.drawable.feedback_ic_lightbulb,
            )
            h.b.firstLine.text = r.firstLine

            // Day and abbreviated month in the device locale, with no year.
            val date = SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(r.createdAt))
            // "Updated" only earns its place when something actually happened.
            val lastBy = r.lastBy.takeIf { r.updatedAt > r.createdAt }
            // A report with no `ref` shows the "not sent yet" text where the number would be.
            val number = r.ref ?: ctx.getString(R.string.feedback_not_sent_yet)
            h.b.meta.text = if (lastBy != null) {
                ctx.getString(R.string.feedback_row_meta_updated, number, date, lastBy)
            } else {
                ctx.getString(R.string.feedback_row_meta, number, date)
            }

            StatusChip.style(h.b.status, r.status)

            // One sentence a screen reader can speak, and that doesn't make it
            // read four separate fields as four unrelated facts.
            h.b.root.contentDescription = ctx.getString(
                R.string.feedback_row_desc,
                ctx.getString(if (bug) R.string.feedback_kind_bug else R.string.feedback_kind_feature),
                number,
                r.firstLine,
                StatusMachine.label(r.status),
                h.b.meta.text,
            )
            // The lambda captures the report bound at this position, so a recycled row always
            // passes its current item.
            h.b.root.setOnClickListener { onClick(r) }
        }

        class Holder(val b: FeedbackReportRowBinding) : RecyclerView.ViewHolder(b.root)

        private companion object {
            val DIFF = object : DiffUtil.ItemCallback<Report>() {
                // Identity is the id alone, so a report whose status changes is re-bound in place
                // rather than removed and re-inserted.
                override fun areItemsTheSame(a: Report, b: Report) = a.id == b.id

                // Re-bind when the status or any of the shown content changes.
                override fun areContentsTheSame(a: Report, b: Report) =
                    a.status == b.status
                        && a.updatedAt == b.updatedAt
                        && a.description == b.description
                        && a.lastBy == b.lastBy
                        && a.remoteId == b.remoteId
                        && a.upload == b.upload
            }
        }
    }
}
