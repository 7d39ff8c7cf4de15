/*
 * Launches one coroutine per view-model flow (step, checks, wait and keyGone) in the given scope,
 * so each flow is collected independently until that scope ends.
 */
package cc.sylatro.app.ui.addagent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ObserveScope(private val fragment: AddAgentFragment) {
    fun observe(scope: CoroutineScope) {
        scope.launch { StepObserver(fragment).run() }
        scope.launch { ChecksObserver(fragment).run() }
        scope.launch { WaitObserver(fragment).run() }
        scope.launch { KeyGoneObserver(fragment).run() }
    }
}
