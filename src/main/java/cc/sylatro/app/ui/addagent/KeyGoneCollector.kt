/*
 * Re-renders the fragment's prompt on each keyGone emission and ignores the emitted Boolean.
 */
package cc.sylatro.app.ui.addagent

import kotlinx.coroutines.flow.FlowCollector

internal class KeyGoneCollector(private val fragment: AddAgentFragment) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = fragment.renderPrompt()
}
