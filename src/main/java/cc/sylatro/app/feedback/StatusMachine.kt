package cc.sylatro.app.feedback

/** The report lifecycle, enforced once so every transition — manual, auto, from
 *  a team-app status pull, or from an outcome tap — goes through the same rule.
 *  A reopened report is treated as `new`. A report never auto-closes: FIXED asks the
 *  owner. Pure: no HTTP, no state. */
object StatusMachine {

    /**
     * A reopened report follows every rule written for NEW: AUTO may mark it SEEN, and a developer
     * may pick it up again.
     */
    private fun asNew(s: ReportStatus) = if (s == ReportStatus.REOPENED) ReportStatus.NEW else s

    fun allowed(from: ReportStatus, to: ReportStatus, actor: Actor): Boolean {
        val f = asNew(from)
        return when (actor) {
            Actor.AUTO -> f == ReportStatus.NEW && to == ReportStatus.SEEN
            Actor.DEVELOPER -> when (f) {
                ReportStatus.NEW, ReportStatus.SEEN -> to in setOf(ReportStatus.IN_PROGRESS, ReportStatus.DUPLICATE, ReportStatus.WONT_FIX)
                ReportStatus.IN_PROGRESS -> to in setOf(ReportStatus.FIXED, ReportStatus.WONT_FIX)
                else -> false // terminal or awaiting the owner
            }
            Actor.OWNER, Actor.REPORTER -> // owner/reporter confirm only OUT of a developer resolution
                f in setOf(ReportStatus.FIXED, ReportStatus.WONT_FIX, ReportStatus.DUPLICATE) &&
                    to in setOf(ReportStatus.CONFIRMED, ReportStatus.REOPENED)
            Actor.TEAM -> when {
                // CONFIRMED is final for a team pull, and a pull that repeats the current status
                // is refused, so it never counts as a change.
                f == ReportStatus.CONFIRMED || f == to -> false
                to == ReportStatus.SEEN -> f == ReportStatus.NEW
                // A team pull may move a report backwards, e.g. FIXED to IN_PROGRESS, which a
                // developer tap cannot do.
                to in setOf(ReportStatus.IN_PROGRESS, ReportStatus.FIXED, ReportStatus.WONT_FIX, ReportStatus.DUPLICATE) -> true
                else -> false
            }
        }
    }

    /** Map a team-app status field to a live one (or null if unknown/refused). */
    fun fromTeam(phone: ReportStatus, team: String?): ReportStatus? {
        val to = when (team) {
            "in_progress" -> ReportStatus.IN_PROGRESS
            "fixed" -> ReportStatus.FIXED
            "wont_fix" -> ReportStatus.WONT_FIX
            "duplicate" -> ReportStatus.DUPLICATE
            "seen" -> ReportStatus.SEEN
            else -> return null
        }
        // A known status that the rules refuse also gives null, so callers cannot tell it from an
        // unknown one.
        return if (allowed(phone, to, Actor.TEAM)) to else null
    }

    /** What a developer tap can move this report to (for the action menu). */
    fun nextForDeveloper(from: ReportStatus) =
        ReportStatus.values().filter { allowed(from, it, Actor.DEVELOPER) }

    // ── Reporter outcomes ──────────
    fun outcome(id: String?): ReportStatus? = when (id) {
        "works" -> ReportStatus.CONFIRMED
        "still_broken" -> ReportStatus.REOPENED
        else -> null
    }

    /**
     * Both ids map in outcome, so the !! never throws. For example, FIXED offers both ids and
     * IN_PROGRESS offers none.
     */
    fun outcomesForReporter(from: ReportStatus) =
        listOf("works", "still_broken").filter { allowed(from, outcome(it)!!, Actor.REPORTER) }

    /** Whether this transition notifies the owner — only a developer resolution
     *  (fixed, won't fix, duplicate) does. Other changes are silent. */
    fun notifiesOwner(to: ReportStatus) =
        to == ReportStatus.FIXED || to == ReportStatus.WONT_FIX || to == ReportStatus.DUPLICATE

    /** The owner-facing label ("Fixed — check it"). */
    fun label(s: ReportStatus) = when (s) {
        ReportStatus.NEW -> "New"
        ReportStatus.SEEN -> "Seen by agent"
        ReportStatus.IN_PROGRESS -> "In progress"
        ReportStatus.FIXED -> "Fixed — check it"
        ReportStatus.WONT_FIX -> "Won't fix"
        ReportStatus.DUPLICATE -> "Duplicate"
        ReportStatus.CONFIRMED -> "Closed"
        ReportStatus.REOPENED -> "Reopened"
    }
}
