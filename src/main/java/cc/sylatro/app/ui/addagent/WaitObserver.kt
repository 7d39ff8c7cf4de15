/*
 * Collects the view model's wait flow and renders each Wait state.
 */
package cc.sylatro.app.ui.addagent

internal class WaitObserver(private val fragment: AddAgentFragment) {
    suspend fun run() {
        fragment.vm.wait.collect(WaitCollector(fragment))
    }
}
