/*
 * Waits five seconds after an answer, then runs AfterAnswerCheck each time the owner reaches
 * STARTED; the check always cancels the passed scope, which ends the repeatOnLifecycle loop after
 * its first run.
 */
package cc.sylatro.app.ui.interactions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class AfterAnswerJob(
    private val owner: LifecycleOwner,
    private val fragment: InteractionDetailFragment,
    private val cardId: Long,
) {
    suspend fun run(scope: CoroutineScope) {
        delay(5000L)
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            AfterAnswerCheck(fragment, cardId, scope).run()
        }
    }
}
