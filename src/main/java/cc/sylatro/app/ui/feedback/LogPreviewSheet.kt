/*
 * Shows a bottom sheet of recent log rows, optionally putting one chosen entry at the top.
 * newInstance stores the entry id in the arguments, and onViewCreated reads it, loads rows off the
 * main thread and hands them to a LogRowAdapter. The binding exists only between onCreateView and
 * onDestroyView.
 */
package cc.sylatro.app.ui.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.databinding.FeedbackSheetLogBinding
import cc.sylatro.app.ui.common.LogRowAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read-only bottom sheet listing the recent log rows ([LogJson.RECENT]),
 * with the picked entry first when it isn't already among them.
 */
class LogPreviewSheet : BottomSheetDialogFragment() {
    private val app get() = requireActivity().application as BridgeApp
    private var binding: FeedbackSheetLogBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FeedbackSheetLogBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // -1 marks no chosen entry, and any negative id is treated the same way.
        val anchorId = requireArguments().getLong(ARG_ENTRY, -1L)
        // The agent callback does nothing, so the rows stay read-only.
        val adapter = LogRowAdapter(app.agents, onOpenAgent = {})
        binding!!.list.adapter = adapter

        viewLifecycleOwner.lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) {
                // A failed query shows an empty list instead of ending the load.
                val recent = runCatching { app.log.query(LogJson.RECENT) }.getOrDefault(emptyList())
                // Load the picked entry only when it isn't already among the recent rows.
                val anchor = if (anchorId >= 0L && recent.none { it.id == anchorId }) {
                    app.log.get(anchorId)
                } else null
                // With recent ids 9, 8, 7 and anchor 3, the list is 3, 9, 8, 7. Anchor 8 leaves it
                // unchanged, and a null anchor is dropped.
                listOfNotNull(anchor) + recent
            }
            // The view may be destroyed during the IO work, and the cleared binding stops the
            // update in that case.
            val b = binding ?: return@launch
            adapter.submitList(entries)
            b.empty.isVisible = entries.isEmpty()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        private const val ARG_ENTRY = "entry"

        /**
         * Passing the id through the arguments lets it survive the fragment being recreated.
         */
        fun newInstance(logEntryId: Long) =
            LogPreviewSheet().apply {
                arguments = bundleOf(ARG_ENTRY to logEntryId)
            }
    }
}
