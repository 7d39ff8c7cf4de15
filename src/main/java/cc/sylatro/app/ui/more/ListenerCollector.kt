package cc.sylatro.app.ui.more

import cc.sylatro.app.BridgeApp
import kotlinx.coroutines.flow.FlowCollector

/** Re-binds the fragment on each listener-state emission. */
internal class ListenerCollector(private val fragment: SettingsFragment) : FlowCollector<BridgeApp.ListenerState> {
    /**
     * The emitted state is ignored; every emission triggers a full re-bind.
     */
    override suspend fun emit(value: BridgeApp.ListenerState) { fragment.bind() }
}
