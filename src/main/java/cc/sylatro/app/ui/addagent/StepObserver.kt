/*
 * Collects the view model's step flow and renders the fragment for each step.
 */
package cc.sylatro.app.ui.addagent

internal class StepObserver(private val fragment: AddAgentFragment) {
    suspend fun run() {
        fragment.vm.step.collect(StepCollector(fragment))
    }
}
