package cc.sylatro.app.interact

/**
 * Counts actions in flight and caps how many may run at once, and hands out
 * increasing reference numbers.
 */
class ActGate(private val max: Int = CardActions.MAX_IN_FLIGHT) {
    private var next = 0
    private var running = 0

    /** Next reference number, one higher than the last handed out. */
    @Synchronized
    fun nextRef(): Int = ++next

    /** Reserve a slot; `false` means the gate is already at its limit. */
    @Synchronized
    fun start(): Boolean {
        // With max zero or less, every start is refused.
        if (running >= max) return false
        running++
        return true
    }

    @Synchronized
    fun finish() {
        // An unmatched finish is ignored, so the count never drops below zero.
        if (running > 0) running--
    }

    val inFlight: Int @Synchronized get() = running
}
