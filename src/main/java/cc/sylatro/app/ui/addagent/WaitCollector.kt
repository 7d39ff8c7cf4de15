/*
 * Hands each emitted Wait state, unchanged, to the fragment's renderWait method.
 */
package cc.sylatro.app.ui.addagent

import kotlinx.coroutines.flow.FlowCollector

internal class WaitCollector(private val fragment: AddAgentFragment) : FlowCollector<AddAgentViewModel.Wait> {
    override suspend fun emit(value: AddAgentViewModel.Wait) = fragment.renderWait(value)
}
