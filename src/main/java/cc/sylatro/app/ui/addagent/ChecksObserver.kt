/*
 * Passes each checks value to a new ChecksCollector, and collectLatest cancels any earlier run
 * still paused.
 */
package cc.sylatro.app.ui.addagent

import kotlinx.coroutines.flow.collectLatest

internal class ChecksObserver(private val fragment: AddAgentFragment) {
    suspend fun run() {
        fragment.vm.checks.collectLatest { ChecksCollector(fragment)(it) }
    }
}
