package cc.sylatro.app.ui.home

// A function reference bound to the host Home screen, used as a pause
// state callback.
internal class SetPausedFunction(private val receiver: Any) : (Boolean) -> Unit {
    /**
     * The cast happens per call; a receiver that is not a HomeFragment throws only when invoked.
     */
    override fun invoke(paused: Boolean) = (receiver as HomeFragment).setPaused(paused)
}
