package cc.sylatro.app.ui.home

import cc.sylatro.app.listen.WakeListener
import kotlinx.coroutines.flow.FlowCollector

// Refreshes the scene whenever the wake listener changes state.
internal class WakeStateCollector(private val fragment: HomeFragment) : FlowCollector<WakeListener.State> {
    override suspend fun emit(state: WakeListener.State) {
        // The state value is ignored, and nothing happens while no scene exists.
        fragment.scene?.refresh()
    }
}
