package cc.sylatro.app.alerts

/**
 * How often action alerts are delivered. [id] is the persisted string form.
 */
enum class AlertFrequency(val id: String) {
    EVERY_ACTION("every"),
    HOURLY("hourly"),
    DAILY("daily"),
    WEEKLY("weekly"),
    NONE("none"),
    ;

    /** True for the batched/digest frequencies that deliver by the calendar, not per event. */
    val isDigest: Boolean get() = this == HOURLY || this == DAILY || this == WEEKLY

    companion object {
        /**
         * Null or unrecognised ids fall back to NONE, so an unknown stored value disables alerts.
         */
        fun of(id: String?): AlertFrequency = entries.firstOrNull { it.id == id } ?: NONE
    }
}
