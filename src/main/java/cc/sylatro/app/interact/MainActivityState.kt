package cc.sylatro.app.interact

/**
 * Whether MainActivity is in front, right now.
 */
object MainActivityState {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile var inFront = false
}
