/*
 * Collects the view model's keyGone flow and re-renders the prompt on each emission.
 */
package cc.sylatro.app.ui.addagent

internal class KeyGoneObserver(private val fragment: AddAgentFragment) {
    suspend fun run() {
        fragment.vm.keyGone.collect(KeyGoneCollector(fragment))
    }
}
