package cc.sylatro.app.vision

/**
 * Cells that have recently been seen changing, muted until their time runs
 * out.
 *
 * A frame that would mute more than [MAX_LEARN] of the grid is refused: it is
 * motion, not noise.
 */
class NoiseMask(size: Int = FrameDiff.SIZE) {
    /**
     * Per-cell expiry time. A cell is muted only while its expiry is after now.
     */
    private val mutedUntil = LongArray(size * size)

    /**
     * Mute [changed]'s cells for [TTL_MS], unless more than [MAX_LEARN] of
     * them changed. Returns whether the frame was learned from.
     */
    fun learn(changed: BooleanArray, now: Long): Boolean = synchronized(this) {
        require(changed.size == mutedUntil.size)
        // On 1024 cells, 307 changed cells (0.2998) still teach, while 308 (0.3008) are refused.
        if (changed.count { it }.toDouble() / changed.size > MAX_LEARN) return false
        // Relearning a cell resets its expiry to now + TTL_MS and does not add to it.
        for (i in changed.indices) if (changed[i]) mutedUntil[i] = now + TTL_MS
        return true
    }

    /** The cells currently muted, as a mask for [FrameDiff.largestPatch]. */
    fun muted(now: Long): BooleanArray = synchronized(this) {
        BooleanArray(mutedUntil.size) { mutedUntil[it] > now }
    }

    fun clear() = synchronized(this) { mutedUntil.fill(0) }

    companion object {
        /** A frame that would mute more than this share is never learned —
            it is motion, not noise. */
        const val MAX_LEARN = 0.3

        /**
         * Ten minutes, matching the mute_minutes that ChangeSettings.describe reports.
         */
        const val TTL_MS = 10L * 60_000
    }
}
