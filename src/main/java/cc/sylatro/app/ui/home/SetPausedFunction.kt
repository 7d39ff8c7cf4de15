package cc.sylatro.app.ui.home

import kotlin.jvm.internal.FunctionReferenceImpl

// A function reference bound to the host Home screen, used as a pause
// state callback.
internal class SetPausedFunction(receiver: Any) :
    FunctionReferenceImpl(1, receiver, HomeFragment::class.java, "setPaused", "setPaused(Z)V", 0), (Boolean) -> Unit {
    /**
     * The cast happens per call; a receiver that is not a HomeFragment throws only when invoked.
     */
    override fun invoke(paused: Boolean) = (receiver as HomeFragment).setPaused(paused)
}
