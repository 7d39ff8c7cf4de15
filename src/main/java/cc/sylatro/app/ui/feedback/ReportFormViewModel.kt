package cc.sylatro.app.ui.feedback

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.feedback.FeedbackContext
import cc.sylatro.app.feedback.FeedbackError
import cc.sylatro.app.feedback.FeedbackLimits
import cc.sylatro.app.feedback.Report
import cc.sylatro.app.feedback.ReportKind
import cc.sylatro.app.feedback.loadDownscaledJpeg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONArray

class ReportFormViewModel : ViewModel() {

    /** One picked screenshot: the JPEG plus a small decoded thumb for the row. */
    class Picked(val id: Long, val jpeg: ByteArray, val thumb: Bitmap?)

    // Bumped once each import has finished.
    internal val _imported = MutableStateFlow(0)
    val imported: StateFlow<Int> = _imported

    /** Outcome of the last submit (consumed once by the screen). */
    sealed class Outcome {
        data class Saved(val report: Report) : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /** Clears the outcome once the screen has handled it. */
    fun consumeOutcome() { _outcome.value = null }

    /**
     * Waits (bounded by [AWAIT_TEAM_MS]) until the filed report has a ref, then refreshes the Saved
     * outcome with it. Only updates the Saved outcome it arrived for; gives up silently on timeout.
     */
    private suspend fun awaitTeamNumber(app: BridgeApp, id: Long) {
        // Null on timeout, or when the report is gone after the ref check, and then nothing
        // changes.
        val report = withTimeoutOrNull(AWAIT_TEAM_MS) {
            app.feedback.changed
                .first { withContext(Dispatchers.IO) { app.feedback.get(id)?.ref != null } } // re-checked on every change
            withContext(Dispatchers.IO) { app.feedback.get(id) }
        } ?: return
        (_outcome.value as? Outcome.Saved)?.takeIf { it.report.id == id }
            ?.let { _outcome.value = Outcome.Saved(report) }
    }

    /**
     * Decode the picked JPEGs (off the main thread) and append them to the tray, up to 5 attachments
     * in total. Sets [error] when an image couldn't be opened or, when [overflow] is set, that the limit
     * was reached. [importing] stays true until the import finishes, then [imported] is bumped.
     */
    fun import_(ctx: Context, uris: List<Uri>, overflow: Boolean, thumbEdgePx: Int) {
        importing = true
        viewModelScope.launch {
            var failed = false
            try {
                for (uri in uris) {
                    val loaded = withContext(Dispatchers.IO) {
                        val j = loadDownscaledJpeg(ctx, uri) ?: return@withContext null
                        j to decodeThumb(j, thumbEdgePx) // decode the small thumb here too
                    }
                    if (loaded == null) { failed = true; continue } // couldn't open it -> visible, not a silent drop
                    // The count includes the last screen, so with it included only 4 picks fit.
                    // Extra loaded images are dropped without their own error.
                    if (attachedCount() >= FeedbackLimits.MAX_IMAGES) continue // tray full -> skip
                    picked.add(Picked(nextId++, loaded.first, loaded.second))
                }
                // An open failure outranks the overflow message. A clean import clears any earlier
                // error.
                error = when {
                    failed -> ctx.getString(R.string.feedback_screenshot_failed)
                    overflow -> ctx.getString(R.string.feedback_max_screenshots)
                    else -> null
                }
            } finally {
                importing = false
                // Runs even on failure or cancellation, so the screen always sees the import end.
                _imported.value += 1
            }
        }
    }

    fun images(): List<ByteArray> = buildList {
        // The last screen is added first, so it keeps its slot. For example, last screen plus 6
        // picks gives 1 + 4.
        if (includeLastScreen && lastScreen != null) add(lastScreen!!)
        // Cap the total at 5, the last screen included.
        picked.forEach { if (size < FeedbackLimits.MAX_IMAGES) add(it.jpeg) }
    }

    fun attachedCount(): Int =
        (picked.size + if (includeLastScreen && lastScreen != null) 1 else 0).coerceAtMost(FeedbackLimits.MAX_IMAGES)

    fun submit(app: BridgeApp, kind: ReportKind, text: String, noAutofix: Boolean, screen: String?, screenContext: String?, logEntryId: Long) {
        // Blocks a double tap. The flag is set synchronously here and cleared only in finally.
        if (_submitting.value) return
        _submitting.value = true
        // Images and the log choice are captured before launching, so later tray or toggle changes
        // don't alter this filing.
        val imgs = images()
        val withLog = includeLog
        viewModelScope.launch {
            // filed is the report on success and null on any failure. The ref wait below runs
            // after finally, so submitting is already false while it waits.
            val filed = try {
                val report = withContext(Dispatchers.IO) {
                    val context = FeedbackContext.build(app, screen, screenContext, "form")
                    if (logEntryId >= 0) context.put("log_entry_id", logEntryId) // the log row the report was opened from
                    val entries = if (withLog) {
                        val recent = FeedbackContext.recentLog(app)
                        // When the recent log doesn't already carry the tapped row, prepend it in full,
                        // with its agent name resolved locally.
                        val joined = (0 until recent.length()).any { recent.optJSONObject(it)?.optLong("id") == logEntryId }
                        // logEntryId below zero means no tapped row, so no lookup happens.
                        val tapped = if (logEntryId >= 0 && !joined) app.log.get(logEntryId) else null
                        if (tapped != null) JSONArray().also { arr ->
                            arr.put(tapped.toJson(::isoAt, tapped.agentId?.let { id -> app.agents.get(id)?.name ?: tapped.agent } ?: tapped.agent))
                            for (i in 0 until recent.length()) arr.put(recent.get(i))
                        } else recent
                    } else JSONArray()
                    app.feedback.create(kind, text, noAutofix, imgs, entries, context, "form").also {
                        // Local audit-log record of the filing.
                        app.log.system(
                            "audit", "feedback",
                            app.getString(if (kind == ReportKind.BUG) R.string.feedback_filed_log_bug else R.string.feedback_filed_log_feature)
                        )
                        FeedbackDrafts(app).clear(kind) // filed — drop the saved draft
                    }
                }
                // Runs back on the main dispatcher after create succeeded, so a failed filing
                // keeps the tray for a retry.
                picked.clear()
                error = null
                _outcome.value = Outcome.Saved(report)
                report
            } catch (e: FeedbackError) {
                _outcome.value = Outcome.Failed(
                    if (e.code == "rate_limited") app.getString(R.string.feedback_rate_limited)
                    else e.message ?: app.getString(R.string.feedback_save_failed)
                )
                null
            } catch (e: Exception) {
                // Any other failure while filing is surfaced as a save failure.
                _outcome.value = Outcome.Failed(app.getString(R.string.feedback_save_failed))
                null
            } finally {
                _submitting.value = false
            }
            // A "pending" upload is not a failure; wait briefly so the Saved outcome can pick up the ref.
            if (filed != null && filed.upload == "pending") awaitTeamNumber(app, filed.id)
        }
    }

    var importing = false                      // true while an import decodes
    var error: String? = null                  // import-overflow / couldn't-open message shown on the screen
    var initialized = false                    // one-shot setup flag

    val picked: MutableList<Picked> = mutableListOf() // the attach tray

    // Composer state.
    lateinit var kind: ReportKind
    var includeLastScreen = false
    var includeLog = true
    var lastScreen: ByteArray? = null
    var lastScreenThumb: Bitmap? = null
    var pickedEntryExists = false

    /**
     * Ids start at 1 and only grow, so each pick is unique within this ViewModel.
     */
    var nextId = 1L
    var logCount = -1

    private val _submitting = MutableStateFlow(false); val submitting: StateFlow<Boolean> = _submitting
    private val _outcome = MutableStateFlow<Outcome?>(null); val outcome: StateFlow<Outcome?> = _outcome

    private companion object {
        // How long to wait for a pending report's ref before giving up.
        const val AWAIT_TEAM_MS = 30_000L
    }
}
