package cc.sylatro.app.dog

/**
 * Which camera gets the screen — and the pure policy that decides it.
 *
 * A camera id is either a phone camera ("rear"/"front") or a connected
 * off-board camera ("lan:<device id>").
 * Kept pure (no android.*) so it's unit-testable without mocks.
 *
 * Use it as an empty-and-we'll-decide MENU or an explicit ranked order:
 *   - "auto":  nobody has priority — we scan and pick the cameras with a dog.
 *   - manual:  the ids listed, in this exact priority order (the list IS the
 *              order + the menu).
 */
object DogCamera {
    const val REAR = "rear"
    const val FRONT = "front"
    const val AUTO = "auto"
    const val MANUAL = "manual"

    // The phone's built-in cameras. Off-board cameras are lan:<deviceId> — see
    // isCamera.
    val ALL: List<String> = listOf(REAR, FRONT)

    // The selectable modes: Auto plus each built-in camera.
    val MODES: List<String> = listOf(AUTO, REAR, FRONT)

    /** Dot spread inside which we don't hop cameras — the anti-flipflop margin. */
    const val MARGIN = 0.15

    /** One camera? A built-in phone camera or a connected lan:<id> one. */
    fun isCamera(id: String): Boolean = id in ALL || id.matches(Regex("lan:[a-zA-Z0-9-]{1,60}"))

    /** A valid mode: Auto, Manual, or a single camera (built-in or off-board). */
    fun isMode(id: String): Boolean = id == AUTO || id == MANUAL || isCamera(id)

    /** Whether the detection screen is needed at all. Any mode other than a single
     *  lan:<id> camera needs it; Manual needs it only if at least one ranked camera
     *  is a phone camera (an off-board camera needs no screen). */
    fun requiresScreen(mode: String, cameras: List<String> = emptyList()): Boolean =
        if (mode == MANUAL) cameras.any { !it.startsWith("lan:") } else !mode.startsWith("lan:")

    /**
     * Build the Manual camera check-list by toggling one camera (a phone camera or
     * an off-board lan:<id>). Checking "Auto" resets the list; checking a camera
     * leaves Auto. The result is the NEW [mode, cameras] ordering: never spanning
     * modes, deduped, and (insertion-ordered) the priority order. An emptied list
     * falls back to Auto.
     */
    fun toggle(mode: String, cameras: List<String>, id: String, checked: Boolean): Pair<String, List<String>> {
        // MANUAL or a malformed id throws IllegalArgumentException.
        require(id == AUTO || isCamera(id))
        if (id == AUTO) return if (checked) AUTO to emptyList() else mode to cameras
        // Leaving Auto starts a fresh list; any cameras passed alongside Auto are discarded.
        val base = if (mode == AUTO) emptyList() else cameras
        // A newly checked camera goes last, at the lowest priority. Re-checking a listed camera
        // keeps its rank.
        val next = (if (checked) base + id else base - id).distinct()
        return if (next.isEmpty()) AUTO to emptyList() else MANUAL to next
    }

    /** WHY a switch happened — the explainability behind the camera menu. */
    enum class Why { BEST, SHARED, NO_DOG, ONLY_ONE }

    /** What to show, plus the scores / rationale that explain it. */
    data class Choice(
        val cameras: List<String>,
        val why: Why,
        val scores: Map<String, Double>,
        val at: Long,
    ) {
        /** The single lead camera. Always present. */
        val primary: String get() = cameras.first()
    }

    /**
     * Pick which camera(s) earn the dedicated screen, from the per-camera dot
     * scores (camera → its best dot spread, 0..1) this cycle, given the
     * currently-shown [current] — the anti-flipflop core. Returns the lead
     * [Choice.primary] plus the other cameras that are themselves good enough to
     * SHARE it; never empty. Pure, and device-agnostic — a camera isn't "the
     * other one" unless its OWN spread clears [min] (so only a real second dog
     * earns the split).
     *
     * Lead:
     *  - one camera with a dog → that camera ([Why.ONLY_ONE]) — even on repeat;
     *  - strongest dog below [min] → sit still ([Why.NO_DOG]);
     *  - stay on [current] while it still clears [min] and is within [margin] of
     *    the strongest; otherwise switch to the strongest ([Why.BEST]). Ties →
     *    the first camera in map order.
     * Others: every good camera whose spread is within [margin] of the lead's,
     * most-centred first ([Why.SHARED] when there are any besides the lead).
     */
    fun pick(
        scores: Map<String, Double>,
        current: String?,
        at: Long,
        min: Double = 0.6,
        margin: Double = MARGIN,
    ): Choice {
        // Drops any null score before the policy reads it; from here on, s holds only cameras that
        // actually scored this cycle.
        val s = scores.filterValues { it != null }.mapValues { it.value!! }
        // The shown camera stays the reference only if it scored this cycle, or if nothing scored.
        // Otherwise the top scorer takes that place, and REAR is used when there are no scores at
        // all.
        val cur = current?.takeIf { isCamera(it) && (it in s || s.isEmpty()) } ?: s.maxByOrNull { it.value }?.key ?: REAR
        // A lone scoring camera at or above min wins outright, whatever is shown now; margin plays
        // no part.
        if (s.size == 1 && s.values.first() >= min)
            return Choice(listOf(s.keys.first()), Why.ONLY_ONE, scores, at)
        val bestOther = s.entries.maxByOrNull { it.value }
            ?: return Choice(listOf(cur), Why.NO_DOG, scores, at)
        // When the strongest is still below min, the shown camera stays and nothing is shared.
        if (bestOther.value < min) return Choice(listOf(cur), Why.NO_DOG, scores, at)
        // Keep the shown camera as the lead while it still has the dog and is
        // within [margin] of the rest — then the outcome follows the CAMERA, not
        // whoever momentarily scored a hair higher in this cycle. A real miss
        // (below min) or a clearly-stronger second camera still re-routes.
        val primary = if (s[cur]?.let { it >= min && bestOther.value - it < margin } == true) cur else bestOther.key
        val top = s.getValue(primary)
        // This is measured against the lead's score, so a higher-scoring camera always shares:
        // lead 0.70 and other 0.80 gives -0.10, which is below margin.
        val shared = s.filter { (k, v) -> k != primary && v >= min && top - v < margin }
            .entries.sortedByDescending { it.value }.map { it.key }
        // BEST also covers staying on the current camera when no other camera shares.
        return Choice(listOf(primary) + shared, if (shared.isEmpty()) Why.BEST else Why.SHARED, scores, at)
    }

    /**
     * The camera for photo number [n]: steps through [cameras] in their given
     * order, wrapping around (negative [n] included).
     */
    fun forPhoto(cameras: List<String>, n: Int): String =
        cameras[Math.floorMod(n, cameras.size)]

    /**
     * Is it time to run a scan cycle? Only when every camera has been silent for
     * its own [delayMs]; never with no cameras.
     *
     * The reference point is the LATEST of the camera's own last dog and the last
     * scan cycle. A camera that only just reconnected has a [lastDogAt] from its
     * past life — without [lastScanAt] that stale sighting would read as "a whole
     * long run since a dog" the instant it appears. It gets seen first; its hush
     * clock starts then.
     *
     * Pure — the wall clock and [delayMs] are handed in, so the policy is provable
     * in isolation.
     */
    fun rescanDue(
        now: Long,
        lastDogAt: Map<String, Long>,
        lastScanAt: Long,
        cameras: List<String>,
        delayMs: (String) -> Long,
    ): Boolean {
        // all() on an empty list would be true, hence this guard.
        if (cameras.isEmpty()) return false
        // With delay 30000, last scan 100000, last dog 90000 and now 125000, the quiet time counts
        // from 100000: 25000 is short of 30000, so it is not due.
        return cameras.all { now - maxOf(lastDogAt[it] ?: lastScanAt, lastScanAt) >= delayMs(it) }
    }
}
