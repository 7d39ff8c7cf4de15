/*
 * Passes each emitted step number straight to the fragment's render method.
 */
package cc.sylatro.app.ui.addagent

import kotlinx.coroutines.flow.FlowCollector

internal class StepCollector(private val fragment: AddAgentFragment) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = fragment.render(value)
}
