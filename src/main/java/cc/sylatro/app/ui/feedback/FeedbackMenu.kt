package cc.sylatro.app.ui.feedback

import android.view.MenuItem
import androidx.fragment.app.Fragment
import cc.sylatro.app.R
import cc.sylatro.app.feedback.ReportKind

/**
 * Handles the `feedback_overflow` entries of a screen's toolbar: "Report a bug" and "Request a
 * feature" open the report form for [screen], with [screenContext] (read at tap time) as its
 * context. Returns false for any other item, so the caller can handle it.
 */
fun handleFeedbackMenu(
    fragment: Fragment,
    item: MenuItem,
    screen: String,
    screenContext: (() -> String?)? = null,
): Boolean {
    val kind = when (item.itemId) {
        R.id.feedback_report_bug -> ReportKind.BUG
        R.id.feedback_request_feature -> ReportKind.FEATURE
        else -> return false
    }
    openReport(fragment, kind, screen, screenContext?.invoke())
    return true
}

/** [handleFeedbackMenu] called from inside the fragment itself. */
@JvmName("handleOwnFeedbackMenu")
fun Fragment.handleFeedbackMenu(item: MenuItem, screen: String, screenContext: (() -> String?)? = null): Boolean =
    handleFeedbackMenu(this, item, screen, screenContext)
