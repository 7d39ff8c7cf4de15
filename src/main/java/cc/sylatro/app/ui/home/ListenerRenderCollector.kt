package cc.sylatro.app.ui.home

import cc.sylatro.app.BridgeApp
import kotlinx.coroutines.flow.FlowCollector

// Repaints the Home screen whenever the shared listener reports new state.
internal class ListenerRenderCollector(private val fragment: HomeFragment) : FlowCollector<BridgeApp.ListenerState> {
    /**
     * The emitted state is not used; every emission triggers a full render.
     */
    override suspend fun emit(state: BridgeApp.ListenerState) = fragment.render()
}
