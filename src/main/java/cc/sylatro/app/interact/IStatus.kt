package cc.sylatro.app.interact

/** Lifecycle status of a moment. */
enum class IStatus(val id: String) {
    PENDING("pending"),
    SEEN("seen"),
    ANSWERED("answered"),
    DISMISSED("dismissed"),
    EXPIRED("expired"),
    CANCELLED("cancelled");

    /**
     * EXPIRED is not open, yet it still awaits the owner and accepts answers.
     */
    val open: Boolean get() = this == PENDING || this == SEEN

    /** An answer is taken while it awaits the owner, or on a resubmission of
     *  an already answered one. */
    fun acceptsAnswer(resubmission: Boolean = false): Boolean =
        awaitsOwner || resubmission && this == ANSWERED

    /** True while an answer is still wanted: open, or expired. */
    val awaitsOwner: Boolean get() = open || this === EXPIRED

    companion object {
        /**
         * A null or unmatched id gives null.
         */
        fun of(id: String?): IStatus? = values().firstOrNull { it.id == id }
    }
}
