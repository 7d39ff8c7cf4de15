package cc.sylatro.app.ui.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.FeedbackThumbBinding
import cc.sylatro.app.databinding.FragmentReportFormBinding
import cc.sylatro.app.feedback.Report
import cc.sylatro.app.feedback.ReportKind
import cc.sylatro.app.ui.common.dp
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The bug report / feature request form (nav destination `reportForm`, args `kind`, `screen`,
 * `screenContext`, `logEntryId`): a description, the last screen captured by [openReport], up to
 * five screenshots in all, the recent log, and the no-auto-fix flag. The unsent description is
 * kept as a [FeedbackDrafts] draft when the owner leaves with Keep.
 */
class ReportFormFragment : Fragment() {

    private var _b: FragmentReportFormBinding? = null
    private val b get() = _b!!
    private val app get() = requireActivity().application as BridgeApp
    private val vm: ReportFormViewModel by viewModels()

    private var screen: String? = null
    private var screenContext: String? = null
    private var logEntryId = -1L

    /** The "Thank you" dialog while it is shown; its text is refreshed when the report gets its ref. */
    private var savedDialog: AlertDialog? = null

    /** Opens the system picker for images; the picked ones are imported into the tray. */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNullOrEmpty()) return@registerForActivityResult
        val room = (MAX_IMAGES - vm.attachedCount()).coerceAtLeast(0)
        vm.import_(requireContext().applicationContext, uris.take(room), uris.size > room, requireContext().dp(96) * 2)
        render()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentReportFormBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = arguments ?: Bundle()
        screen = args.getString("screen")
        screenContext = args.getString("screenContext")
        logEntryId = args.getLong("logEntryId", -1L)
        if (!vm.initialized) setUp(args)

        ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, insets ->
            b.toolbar.updatePadding(top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            b.scroll.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { leave() }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })

        b.type.check(if (vm.kind == ReportKind.BUG) R.id.type_bug else R.id.type_feature)
        b.type.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            vm.kind = if (checkedId == R.id.type_feature) ReportKind.FEATURE else ReportKind.BUG
            render()
        }
        b.description.setHint(R.string.feedback_description_placeholder)
        b.description.doAfterTextChanged { b.descriptionLayout.error = null }
        b.screenshotCaption.setText(R.string.feedback_auto_caption)

        b.lastScreenSwitch.isChecked = vm.includeLastScreen
        b.lastScreenSwitch.setOnCheckedChangeListener { _, on ->
            vm.includeLastScreen = on
            render()
        }
        b.lastScreenThumb.setImageBitmap(vm.lastScreenThumb)
        b.lastScreenSub.text = screen?.let { getString(R.string.feedback_last_screen_sub, it) }
            ?: getString(R.string.feedback_last_screen_sub_generic)

        b.logSwitch.isChecked = vm.includeLog
        b.logSwitch.setOnCheckedChangeListener { _, on ->
            vm.includeLog = on
            render()
        }
        b.preview.setOnClickListener {
            LogPreviewSheet.newInstance(logEntryId).show(childFragmentManager, "log_preview")
        }
        b.addScreenshot.setOnClickListener { pickImages.launch("image/*") }
        b.submit.setOnClickListener { submit() }

        if (vm.logCount < 0) loadLogCount()

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { vm.imported.collect { render() } }
                launch {
                    vm.submitting.collect { sending ->
                        b.submit.isEnabled = !sending
                        b.submit.setText(if (sending) R.string.feedback_sending else R.string.feedback_submit)
                    }
                }
                launch { vm.outcome.collect { it?.let(::onOutcome) } }
            }
        }
        render()
    }

    /** One-shot set-up of the form: kind, the last screen from [ReportCaptureHolder], the saved draft. */
    private fun setUp(args: Bundle) {
        vm.kind = ReportKind.of(args.getString("kind")) ?: ReportKind.BUG
        vm.lastScreen = ReportCaptureHolder.take()
        vm.lastScreenThumb = vm.lastScreen?.let { decodeThumb(it, requireContext().dp(200)) }
        vm.includeLastScreen = vm.lastScreen != null
        vm.pickedEntryExists = logEntryId >= 0
        FeedbackDrafts(app).get(vm.kind)?.let { b.description.setText(it) }
        vm.initialized = true
    }

    /** Counts the log rows the report would carry: the recent ones plus a picked entry not among them. */
    private fun loadLogCount() {
        viewLifecycleOwner.lifecycleScope.launch {
            val (count, picked) = withContext(Dispatchers.IO) {
                val recent = runCatching { app.log.query(LogJson.RECENT) }.getOrDefault(emptyList())
                val picked = logEntryId >= 0 && recent.none { it.id == logEntryId } && app.log.get(logEntryId) != null
                (recent.size + if (picked) 1 else 0) to (logEntryId >= 0 && (picked || recent.any { it.id == logEntryId }))
            }
            vm.logCount = count
            vm.pickedEntryExists = picked
            if (_b != null) render()
        }
    }

    /** Brings every view in line with the view model. */
    private fun render() {
        val b = _b ?: return
        val bug = vm.kind == ReportKind.BUG
        b.toolbar.setTitle(if (bug) R.string.feedback_title_bug else R.string.feedback_title_feature)
        b.label.setText(if (bug) R.string.feedback_label_bug else R.string.feedback_label_feature)
        b.intro.setText(if (bug) R.string.feedback_intro_bug else R.string.feedback_intro_feature)

        b.lastScreenRow.isVisible = vm.lastScreen != null
        b.lastScreenThumb.alpha = if (vm.includeLastScreen) 1f else 0.4f

        b.logSub.text = when {
            vm.pickedEntryExists -> getString(R.string.feedback_log_plus_entry)
            vm.logCount > 0 -> resources.getQuantityString(R.plurals.feedback_log_count, vm.logCount, vm.logCount)
            vm.logCount == 0 -> getString(R.string.feedback_log_none)
            else -> ""
        }
        b.preview.isVisible = vm.includeLog && (vm.logCount > 0 || vm.pickedEntryExists)

        b.importing.isVisible = vm.importing
        b.addScreenshot.isEnabled = !vm.importing && vm.attachedCount() < MAX_IMAGES
        b.banner.isVisible = vm.error != null
        b.bannerText.text = vm.error
        renderThumbs()
    }

    /** The picked screenshots, each with its remove button. */
    private fun renderThumbs() {
        val b = _b ?: return
        b.thumbs.removeAllViews()
        vm.picked.forEachIndexed { i, p ->
            val cell = FeedbackThumbBinding.inflate(layoutInflater, b.thumbs, true)
            cell.image.setImageBitmap(p.thumb)
            cell.image.contentDescription = getString(R.string.feedback_screenshot_desc, i + 1)
            cell.remove.setOnClickListener {
                vm.picked.remove(p)
                vm.error = null
                render()
            }
        }
        b.thumbsScroll.isVisible = vm.picked.isNotEmpty()
    }

    private fun submit() {
        val text = b.description.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            b.descriptionLayout.error = getString(R.string.feedback_description_required)
            return
        }
        vm.submit(app, vm.kind, text, b.noAutofix.isChecked, screen, screenContext, logEntryId)
    }

    private fun onOutcome(o: ReportFormViewModel.Outcome) {
        when (o) {
            is ReportFormViewModel.Outcome.Saved -> showSaved(o.report)
            is ReportFormViewModel.Outcome.Failed -> {
                vm.consumeOutcome()
                Snackbar.make(b.root, o.message, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /** "Thank you": where the report went, with View report and Close; both leave the form. */
    private fun showSaved(r: Report) {
        val body = getString(
            when {
                r.upload == "off" || r.upload == "skipped" -> R.string.feedback_saved_body_local
                r.ref != null -> R.string.feedback_saved_body_sent
                else -> R.string.feedback_saved_body
            },
        )
        savedDialog?.let { it.setMessage(body); return }
        savedDialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.feedback_saved_title)
            .setMessage(body)
            .setCancelable(false)
            .setPositiveButton(R.string.feedback_view_report) { _, _ ->
                close()
                findNavController().navigate(
                    R.id.reportDetail,
                    bundleOf("reportId" to r.id),
                    NavOptions.Builder().setPopUpTo(R.id.reportForm, true).build(),
                )
            }
            .setNegativeButton(R.string.feedback_close) { _, _ ->
                close()
                findNavController().popBackStack()
            }
            .show()
    }

    private fun close() {
        savedDialog = null
        vm.consumeOutcome()
    }

    /** Leaves the form; with a description written, asks first whether to keep it as a draft. */
    private fun leave() {
        val text = b.description.text?.toString().orEmpty()
        if (text.isBlank()) {
            findNavController().popBackStack()
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.feedback_keep_draft_title)
            .setPositiveButton(R.string.feedback_keep) { _, _ ->
                FeedbackDrafts(app).save(vm.kind, text)
                findNavController().popBackStack()
            }
            .setNegativeButton(R.string.feedback_discard) { _, _ ->
                FeedbackDrafts(app).clear(vm.kind)
                findNavController().popBackStack()
            }
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        savedDialog?.dismiss()
        savedDialog = null
        _b = null
    }

    private companion object {
        /** Screenshots per report, the last screen included. */
        const val MAX_IMAGES = 5
    }
}
