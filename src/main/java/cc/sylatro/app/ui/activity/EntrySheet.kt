/*
 * Shows one activity-log entry in a bottom sheet, identified only by the id that newInstance puts
 * in the arguments bundle. onViewCreated loads the entry on the IO dispatcher, then fills a title
 * sentence and one label–value row per key in FIELDS, and wires the copy, report and agent
 * buttons. The report and agent buttons pass work to the parent fragment when it is an
 * ActivityFragment, then dismiss the sheet. The binding exists only between onCreateView and
 * onDestroyView, so the load coroutine rechecks it after resuming.
 */
package cc.sylatro.app.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.databinding.ActivitySheetEntryBinding
import cc.sylatro.app.ui.common.Sentences
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EntrySheet : BottomSheetDialogFragment() {
    private var _binding: ActivitySheetEntryBinding? = null

    private val app: BridgeApp
        get() = requireActivity().application as BridgeApp

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ActivitySheetEntryBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val id = requireArguments().getLong(ARG_ID)
        viewLifecycleOwner.lifecycleScope.launch {
            val entry = withContext(Dispatchers.IO) { app.log.get(id) }
            // If the view was destroyed while the lookup ran, the binding is null and the
            // coroutine stops without touching any views.
            val binding = _binding ?: return@launch
            // With no entry for this id, only the missing-entry title is shown, no field rows are
            // added, and the copy, agent and report buttons are hidden.
            if (entry == null) {
                binding.title.setText(R.string.activity_sheet_missing)
                binding.copy.visibility = View.GONE
                binding.agent.visibility = View.GONE
                binding.report.visibility = View.GONE
                return@launch
            }

            binding.report.setOnClickListener {
                (parentFragment as? ActivityFragment)?.reportAbout(entry.id)
                dismiss()
            }

            // Prefer the agent's current name from the registry, falling
            // back to the name stored on the entry.
            val agentName = entry.agentId?.let { aid ->
                app.agents[aid]?.name ?: entry.agent
            } ?: entry.agent

            // The same JSON object feeds both the field rows and the clipboard text, so the copied
            // values match what is displayed.
            val json = entry.toJson(::isoAt, agentName)

            binding.title.setText(Sentences.of(entry, agentName))
            // JSONObject.opt returns null for an absent key, and addField renders that as "null",
            // so every key in FIELDS gets a row in a fixed order.
            for (key in FIELDS) addField(binding.fields, key, json.opt(key))
            binding.copy.setOnClickListener {
                val clip = requireContext().getSystemService(ClipboardManager::class.java)
                // The clipboard is read with a safe call, so if it is unavailable nothing is
                // copied, but the snackbar below is still shown.
                clip?.setPrimaryClip(
                    ClipData.newPlainText(getString(R.string.activity_sheet_clip_label), json.toString(2))
                )
                Snackbar.make(binding.root, R.string.activity_sheet_copied, Snackbar.LENGTH_SHORT).show()
            }
            // An entry with neither a name nor an agent id is stamped "Sylatro". One with an id
            // but no resolvable name hides the agent button.
            val stamped = agentName ?: if (entry.agentId == null) "Sylatro" else null
            binding.agent.apply {
                visibility = if (stamped != null) View.VISIBLE else View.GONE
                text = getString(R.string.activity_sheet_agent, stamped.orEmpty())
                setOnClickListener {
                    (parentFragment as? ActivityFragment)?.filterToAgent(entry.agentId ?: "")
                    dismiss()
                }
            }
        }
    }

    /** One label–value row, read by screen readers as a single item. */
    private fun addField(parent: LinearLayout, key: String, value: Any?) {
        val ctx = parent.context
        // Nested JSON objects are pretty-printed with a two-space indent, while all other values,
        // including arrays, use their single-line toString form.
        val text = when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject -> if (value.length() == 0) "{}" else value.toString(2)
            else -> value.toString()
        }
        // The row is focusable and carries "key: value" as its description, while both child
        // TextViews are excluded from accessibility, so a screen reader announces each pair once.
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, ctx.dp(3), 0, ctx.dp(3))
            isFocusable = true
            contentDescription = "$key: $text"
        }
        TextView(ctx).apply {
            setTextAppearance(R.style.TextAppearance_Sylatro_Mono)
            setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
            this.text = key
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }.also { row.addView(it, LinearLayout.LayoutParams(ctx.dp(96), LinearLayout.LayoutParams.WRAP_CONTENT)) }
        TextView(ctx).apply {
            setTextAppearance(R.style.TextAppearance_Sylatro_Mono_Prompt)
            setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurface))
            this.text = text
            setTextIsSelectable(true)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }.also {
            row.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        parent.addView(row)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view hierarchy be released while the fragment instance
        // itself may still be kept.
        _binding = null
    }

    companion object {
        private const val ARG_ID = "id"

        // Fields shown in the sheet, in display order.
        val FIELDS = listOf(
            "id", "ts", "channel", "level", "kind",
            "agent", "agent_id", "source_ip",
            "method", "endpoint", "params", "http", "result",
            "bytes_in", "bytes_out", "duration_ms",
            "request_id", "message", "data",
        )

        /**
         * The id travels in the arguments bundle, which is kept when the fragment is recreated;
         * onViewCreated reads it back with requireArguments.
         */
        fun newInstance(id: Long): EntrySheet = EntrySheet().apply {
            arguments = bundleOf(ARG_ID to id)
        }
    }
}
