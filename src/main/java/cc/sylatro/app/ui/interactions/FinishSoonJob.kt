/*
 * Waits the given number of milliseconds, then runs FinishSoonCheck each time the owner reaches
 * STARTED, until that check cancels the passed scope, which it does on its first run.
 */
package cc.sylatro.app.ui.interactions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class FinishSoonJob(
    private val delayMs: Long,
    private val owner: LifecycleOwner,
    private val fragment: InteractionDetailFragment,
) {
    suspend fun run(scope: CoroutineScope) {
        delay(delayMs)
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            FinishSoonCheck(fragment, scope).run()
        }
    }
}
