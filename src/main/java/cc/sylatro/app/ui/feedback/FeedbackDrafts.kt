package cc.sylatro.app.ui.feedback

import android.content.Context
import cc.sylatro.app.feedback.ReportKind

/**
 * The report form's unsent description, one per report kind, kept on the phone until the report
 * is filed or the owner discards it.
 */
class FeedbackDrafts(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("feedback_drafts", Context.MODE_PRIVATE)

    /** The saved draft for [kind], or null when there is none. */
    fun get(kind: ReportKind): String? = prefs.getString(kind.id, null)

    /** Saves [text] as the draft for [kind]; blank text drops the draft. */
    fun save(kind: ReportKind, text: String) {
        if (text.isBlank()) clear(kind) else prefs.edit().putString(kind.id, text).apply()
    }

    fun clear(kind: ReportKind) {
        prefs.edit().remove(kind.id).apply()
    }
}
