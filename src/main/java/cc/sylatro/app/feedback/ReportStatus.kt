/*
 * Report statuses with the string ids written to summary JSON; of returns null when no id matches.
 */
package cc.sylatro.app.feedback

enum class ReportStatus(val id: String) {
    NEW("new"), SEEN("seen"), IN_PROGRESS("in_progress"), FIXED("fixed"),
    WONT_FIX("wont_fix"), DUPLICATE("duplicate"), CONFIRMED("confirmed"),
    REOPENED("reopened");
    companion object { fun of(id: String?) = values().firstOrNull { it.id == id } }
}
