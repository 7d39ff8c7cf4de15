package cc.sylatro.app.ui.addagent

import cc.sylatro.app.R
import kotlinx.coroutines.delay

internal class ChecksCollector(private val fragment: AddAgentFragment) {
    suspend operator fun invoke(checks: AddAgentViewModel.Checks) {
        fragment.renderChecks(checks)
        // Auto-advance happens only on step 3, and only once every check passes.
        if (fragment.vm.step.value != 3 || !checks.allPassed) return
        fragment.b.checkHeading.setText(R.string.addagent_check_ready)
        // Pause 700 ms so the ready heading is visible before advancing.
        delay(700)
        // The state may have changed during the pause, so check it again before advancing.
        if (fragment.vm.step.value == 3 && fragment.vm.checks.value.allPassed) {
            fragment.snack(fragment.getString(R.string.addagent_check_ready))
            fragment.next()
        }
    }
}
