package cc.sylatro.app.vision

/**
 * Frame-diff cache for describe answers.
 *
 * Each frame is reduced to a [FrameDiff.SIZE] x [FrameDiff.SIZE] grayscale
 * grid, and the cached answer is reused when the largest connected changed
 * patch is smaller than [ChangeSettings.minPatch] of the grid and the last
 * real look is still within [ChangeSettings.maxReuseMs].
 *
 * **Adaptive noise mask.** When [ChangeSettings.learnNoise] is on, an answer
 * that matches the previous one for the same key teaches the gate which
 * cells were changing in between, and those cells are muted for
 * [NoiseMask.TTL_MS]. A frame where more than [NoiseMask.MAX_LEARN] of the
 * cells changed is never used to teach.
 */
class ChangeGate<T>(settings: ChangeSettings = ChangeSettings()) {
    /** Live, not just read once at construction, so a settings change
     *  takes effect on the next decision. Plain @Volatile var: reads and
     *  writes don't take the gate's lock. */
    @Volatile
    var settings: ChangeSettings = settings
    /**
     * Most recent paid answer with its grid, time and key. It is replaced only when an answer
     * arrives with a grid.
     */
    private var last: Ref<T>? = null
    private val noise = NoiseMask()

    /**
     * The cached answer to reuse, or null to do the paid look.
     */
    fun reusable(grid: IntArray?, now: Long, key: String): T? = synchronized(this) {
        val last = last ?: return null
        // A null grid or a different key always forces a real look. A grid of a different size is
        // refused inside FrameDiff.reuse.
        if (grid == null || last.key != key) return null
        return if (FrameDiff.reuse(
                grid, last.grid, now - last.at,
                if (settings.learnNoise) noise.muted(now) else null, settings,
            )
        ) last.answer else null
    }

    /** The biggest changed patch as a share of the frame. Null before the
     *  first capture or when the grid sizes differ. */
    fun changeShare(grid: IntArray?, now: Long): Double? = synchronized(this) {
        val last = last ?: return null
        // Checked here because changedCells would otherwise throw on mismatched sizes.
        if (grid == null || grid.size != last.grid.size) return null
        return FrameDiff.largestPatch(
            grid, last.grid,
            muted = if (settings.learnNoise) noise.muted(now) else null,
            cellChange = settings.cellChange,
        )
    }

    /**
     * An answer was just paid for over [grid]; remember it, and learn the
     * screen's noise from what changed since the previous answer for the
     * same key, if that answer is still fresh and [same] as this one.
     * Returns whether the frame was taught.
     */
    fun answered(
        grid: IntArray?, now: Long, key: String, answer: T,
        same: (T, T) -> Boolean,
    ): Boolean = synchronized(this) {
        // Taken before last is overwritten, so learning compares against the previous answer and
        // not this one.
        val prev = last
        val learned = if (
            settings.learnNoise && grid != null && prev != null &&
            prev.key == key && grid.size == prev.grid.size &&
            (now - prev.at) < settings.maxReuseMs &&
            same(prev.answer, answer)
        ) noise.learn(FrameDiff.changedCells(grid, prev.grid, settings.cellChange), now)
        else false
        // An answer without a grid is returned but not cached, and the earlier Ref stays.
        if (grid != null) last = Ref(grid, now, key, answer)
        return learned
    }

    /**
     * The cached answer and the learned mask are dropped together.
     */
    fun clear() = synchronized(this) {
        last = null
        noise.clear()
    }

    class Ref<T>(val grid: IntArray, val at: Long, val key: String, val answer: T)
}
