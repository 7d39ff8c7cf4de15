package cc.sylatro.app.ui.feedback

import android.app.NotificationManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.FeedbackHistoryRowBinding
import cc.sylatro.app.databinding.FragmentReportDetailBinding
import cc.sylatro.app.feedback.Actor
import cc.sylatro.app.feedback.Report
import cc.sylatro.app.feedback.ReportKind
import cc.sylatro.app.feedback.ReportStatus
import cc.sylatro.app.feedback.StatusMachine
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.LogRowAdapter
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The owner's view of one report: description, images, capture log, context, status history, and Confirm / Still broken once the report is closed. */
class ReportDetailFragment : Fragment() {

    private var _b: FragmentReportDetailBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; code that resumes after a suspension
     * reads _b instead and stops when it is null.
     */
    private val b get() = _b!!
    private val app get() = requireActivity().application as BridgeApp

    /**
     * Stays -1 when the "reportId" argument is missing, and that id is then passed to the store's
     * get, move and notification cancel as is.
     */
    private var id = -1L
    private var shownImages: List<String> = emptyList()
    private lateinit var logAdapter: LogRowAdapter
    /** Whether the log list is expanded; collapsed by default and kept across rotation. */
    private var logExpanded = false
    private var logEntries: List<LogEntry> = emptyList()

    companion object {
        /** Saved-state key for whether the log list is expanded. */
        private const val K_LOG = "log_expanded"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentReportDetailBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        id = arguments?.getLong("reportId", -1L) ?: -1L
        logExpanded = savedInstanceState?.getBoolean(K_LOG) ?: false
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            b.toolbar.updatePadding(top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            /* The verify bar takes the nav-bar inset while shown; otherwise the scroll view takes it. */
            b.verifyBar.updatePadding(bottom = requireContext().dp(12) + bars.bottom)
            // This depends on the verify bar's current visibility, so bind() has to re-request
            // insets after changing it.
            b.scroll.updatePadding(bottom = if (b.verifyBar.isVisible) 0 else bars.bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }

        logAdapter = LogRowAdapter(app.agents) { /* rows are display-only */ }
        b.logList.adapter = logAdapter
        /* The toggle re-binds from the in-memory entries. */
        b.logToggle.setOnClickListener {
            logExpanded = !logExpanded
            renderLog()
        }
        b.confirm.setOnClickListener { move(ReportStatus.CONFIRMED) }
        b.stillBroken.setOnClickListener { move(ReportStatus.REOPENED) }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Reloads on every change emission, and only while the view is at least STARTED;
                // collection stops below that and restarts on return.
                app.feedback.changed.collect { load() }
            }
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putBoolean(K_LOG, logExpanded)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reset so a recreated view rebuilds its thumbnails; otherwise the equality check in
        // bindImages would skip the empty new container.
        shownImages = emptyList()
        _b = null
    }

    private suspend fun load() {
        // Any exception from the store is treated like a missing report and shows the "missing"
        // state.
        val r = withContext(Dispatchers.IO) { runCatching { app.feedback.get(id) }.getOrNull() }
        // The view may have been destroyed while the read ran off the main thread.
        val binding = _b ?: return
        binding.missing.isGone = r != null
        binding.content.isVisible = r != null
        if (r == null) {
            binding.verifyBar.isGone = true
            binding.toolbar.title = getString(R.string.feedback_my_reports)
            return
        }
        bind(r)
    }

    private fun uploadLine(r: Report): String = when (r.upload) {
        "off" -> getString(R.string.feedback_upload_off)
        "sent" -> getString(R.string.feedback_upload_sent, Fmt.dateTime(r.uploadedAt))
        "failed" -> getString(R.string.feedback_upload_failed, r.uploadError ?: "")
        "pending" -> getString(R.string.feedback_upload_pending)
        else -> getString(R.string.feedback_upload_skipped)
    }

    private fun bind(r: Report) {
        val isBug = r.kind == ReportKind.BUG
        /* Titled by its ref once sent, marked as not sent before; the kind prefix tells bugs and feature requests apart. */
        val kindLabel = getString(if (isBug) R.string.feedback_kind_bug else R.string.feedback_kind_feature)
        b.toolbar.title = r.ref?.let { getString(R.string.feedback_detail_title, kindLabel, it) }
            ?: getString(R.string.feedback_detail_title_unsent, kindLabel)
        StatusChip.style(b.status, r.status)
        /* Spell the status out so the chip isn't color-only. */
        b.status.contentDescription = "Status: " + StatusMachine.label(r.status)
        /* Shown only for bug reports flagged no-autofix. */
        b.noAutofix.isGone = !(r.noAutofix && isBug)
        /* Filed date, responder, and the latest upload result. */
        b.filed.text = getString(R.string.feedback_detail_filed, Fmt.dateTime(r.createdAt), r.agent ?: "owner") +
            "\n" + uploadLine(r)
        b.description.text = r.description
        bindImages(r)
        // Elements that aren't objects or that LogJson can't parse are dropped rather than failing
        // the whole view.
        logEntries = (0 until r.log.length()).mapNotNull { r.log.optJSONObject(it)?.let { o -> runCatching { LogJson.entry(o) }.getOrNull() } }
        renderLog()
        bindContext(r)
        bindHistory(r)

        // The owner can confirm or reopen only from these three closed states.
        val awaitingVerify = r.status == ReportStatus.FIXED || r.status == ReportStatus.WONT_FIX || r.status == ReportStatus.DUPLICATE
        b.verifyBar.isVisible = awaitingVerify
        if (awaitingVerify) {
            /* A close by the Sylatro team gets its own wording. */
            val teamClosed = r.lastBy == "Sylatro team"
            val hint = if (teamClosed) R.string.feedback_verify_hint_team else R.string.feedback_verify_hint
            // Keeps the label's text before " —", lowercased; a label "Ab — cd" gives "ab", and a
            // label without " —" is used whole.
            val verdict = StatusMachine.label(r.status).substringBefore(" —").lowercase()
            b.verifyHint.text = getString(hint, verdict)
        }
        /* The verify bar may have changed visibility; re-request insets so the bottom padding follows it. */
        ViewCompat.requestApplyInsets(b.root)
    }

    /**
     * The report's attached images as fixed 96dp thumbnails, decoded off the main thread; a missing file just doesn't draw.
     */
    private fun bindImages(r: Report) {
        b.imagesSection.isGone = r.images.isEmpty()
        // load() runs on every store change, so an unchanged image list keeps the existing
        // thumbnails instead of decoding them again.
        if (r.images == shownImages) return
        shownImages = r.images
        b.images.removeAllViews()
        val ctx = requireContext()
        val size = ctx.dp(96)
        r.images.forEachIndexed { i, name ->
            val cell = ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = ctx.dp(8) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundResource(R.drawable.feedback_bg_thumb)
                setPadding(ctx.dp(1), ctx.dp(1), ctx.dp(1), ctx.dp(1))
                contentDescription = getString(R.string.feedback_image_desc, i + 1, r.images.size)
                isFocusable = true
                /* Tapping a thumbnail opens the full image in a dialog. */
                setOnClickListener { showImage(name) }
            }
            b.images.addView(cell)
            viewLifecycleOwner.lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    // Decoded at twice the cell size: at a density of 3, 96dp is 288px and the
                    // decode target is 576.
                    app.feedback.imageFile(name)?.let { decodeFileThumb(it.path, size * 2) }
                }
                // A null bitmap leaves the cell showing only its background.
                cell.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Shows one attachment, decoded off the main thread up to 1600px, in a dialog; a snackbar if it can't be read.
     */
    private fun showImage(name: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                app.feedback.imageFile(name)?.let { decodeFileThumb(it.path, 1600) }
            }
            // The view may be gone by the time decoding finishes.
            val binding = _b ?: return@launch
            if (bitmap == null) {
                Snackbar.make(binding.root, R.string.feedback_image_unavailable, Snackbar.LENGTH_SHORT).show()
                return@launch
            }
            val imageView = ImageView(requireContext()).apply {
                adjustViewBounds = true
                // Caps the dialog image at 70% of the screen height, for example 1680px on a
                // 2400px-tall screen.
                maxHeight = (resources.displayMetrics.heightPixels * 0.7).toInt()
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bitmap)
                contentDescription = getString(R.string.feedback_section_images)
            }
            MaterialAlertDialogBuilder(requireContext())
                .setView(imageView)
                .setPositiveButton(R.string.feedback_close, null)
                .show()
        }
    }

    /**
     * (Re)binds the log section from the in-memory entries; also used by the toggle.
     */
    private fun renderLog() {
        val binding = _b ?: return
        val n = logEntries.size
        binding.logNone.isGone = n > 0
        binding.logToggle.isGone = n == 0
        // The count and the action share one line, for example "3 entries · Expand" (the exact
        // wording comes from resources).
        val label = resources.getQuantityString(R.plurals.feedback_log_count, n, n) + " · " +
            getString(if (logExpanded) R.string.feedback_log_collapse else R.string.feedback_log_expand)
        binding.logToggle.text = label
        ViewCompat.setStateDescription(
            binding.logToggle,
            getString(if (logExpanded) R.string.feedback_log_collapse else R.string.feedback_log_expand),
        )
        // When collapsed, the list is hidden but the adapter keeps its last submitted entries.
        binding.logList.isVisible = logExpanded && n > 0
        if (logExpanded) logAdapter.submitList(logEntries)
    }

    /**
     * The capture-context rows (version, device, screen, source) from [Report.context]; empty rows are left out.
     */
    private fun bindContext(r: Report) {
        val c = r.context
        /* App version with its code, commit (marked when dirty), and build type. */
        val versionLine = listOfNotNull(
            c.str("app_version")?.let { v -> c.optLong("version_code").takeIf { it > 0 }?.let { "$v ($it)" } ?: v },
            c.str("git_commit")?.let { if (c.optBoolean("dirty_build")) "$it-dirty" else it },
            c.str("build_type"),
        ).joinToString(" · ")
        val deviceLine = listOfNotNull(
            c.str("device_model"),
            c.str("android_version")?.let { "Android $it" },
        ).joinToString(" · ")
        val rows = listOf(
            R.string.feedback_context_version to versionLine,
            R.string.feedback_context_device to deviceLine,
            /* Screen and its context share one row. */
            R.string.feedback_context_screen to listOfNotNull(c.str("screen"), c.str("screen_context")).joinToString(" — "),
            R.string.feedback_context_source to
                if (r.captureSource == "agent") getString(R.string.feedback_source_agent, r.agent ?: "?")
                else getString(R.string.feedback_source_form),
        ).filter { it.second.isNotEmpty() }
        b.context.removeAllViews()
        for ((label, value) in rows) addKeyValue(b.context, getString(label), value)
    }

    /**
     * The key's value, or null when it's missing, JSON null or empty.
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

    private fun addKeyValue(parent: LinearLayout, key: String, value: String) {
        val ctx = parent.context
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ctx.dp(4), 0, ctx.dp(4))
            /* One focus stop per pair, read as "key: value"; the two lines are hidden from accessibility. */
            isFocusable = true
            contentDescription = "$key: $value"
        }
        row.addView(
            TextView(ctx).apply {
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_LabelMedium)
                setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
                text = key
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
        )
        row.addView(
            TextView(ctx).apply {
                setTextAppearance(R.style.TextAppearance_Sylatro_Mono)
                setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurface))
                text = value
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
        )
        parent.addView(row)
    }

    /**
     * The status history: one row per entry with a dot and connector line, the latest entry highlighted.
     */
    private fun bindHistory(r: Report) {
        b.history.removeAllViews()
        val ctx = requireContext()
        // This is -1 for an empty history, so no row is drawn or highlighted.
        val last = r.history.lastIndex
        r.history.forEachIndexed { i, h ->
            val row = FeedbackHistoryRowBinding.inflate(layoutInflater, b.history, false)
            /* Comments are labelled as comments, status changes by their status. */
            val state = if (h.kind == "comment") getString(R.string.feedback_history_comment)
            else StatusMachine.label(h.status)
            row.status.text = state
            row.who.text = h.by + " · " + Fmt.dateTime(h.at)
            row.note.isVisible = !h.note.isNullOrBlank()
            row.note.text = h.note
            row.dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ctx.themeColor(if (i == last) com.google.android.material.R.attr.colorPrimary else com.google.android.material.R.attr.colorOutline))
            }
            // The last entry has no connector below it; isInvisible keeps its space so the rows
            // stay aligned.
            row.line.isInvisible = i == last
            /* The whole row is read as one sentence. */
            row.root.contentDescription = getString(R.string.feedback_history_row_desc, state, h.by, Fmt.dateTime(h.at)) +
                (h.note?.takeIf { it.isNotBlank() }?.let { ". $it" } ?: "")
            b.history.addView(row.root)
        }
    }

    /**
     * Confirm / Still broken: moves the report as the owner, writes an audit log line and clears the report's notification. A failure is shown as a snackbar.
     *
     * Both buttons stay disabled until the move finishes.
     */
    private fun move(to: ReportStatus) {
        // Disabled before the launch so a second tap can't start another move while one is
        // running.
        b.confirm.isEnabled = false
        b.stillBroken.isEnabled = false
        val confirmed = to == ReportStatus.CONFIRMED
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Runs as the owner; if any step in this block throws, the later steps are
                    // skipped and the error ends up in the snackbar.
                    val moved = app.feedback.move(id, to, Actor.OWNER, "owner", null)
                    app.log.system("audit", "feedback",
                        app.getString(if (confirmed) R.string.feedback_confirmed_log else R.string.feedback_reopened_log, moved.number))
                    /* Clear this report's notification. */
                    app.getSystemService(NotificationManager::class.java)
                        ?.cancel(id.toInt() + 5000)
                    moved
                }
            }
            // The view may have been destroyed while the move ran; the buttons are then not
            // touched.
            val binding = _b ?: return@launch
            binding.confirm.isEnabled = true
            binding.stillBroken.isEnabled = true
            // The exception's message is shown when it has one, with the generic save-failed text
            // as fallback.
            result.onFailure {
                Snackbar.make(
                    binding.root,
                    it.message ?: getString(R.string.feedback_save_failed),
                    Snackbar.LENGTH_LONG,
                ).show()
            }
        }
    }
}
