/*
 * Chooses what the detail screen does after a card is answered: jump to the next waiting card, or
 * close once none remain. It reads the fragment's binding, stack view and stack, and every path
 * cancels the given scope.
 */
package cc.sylatro.app.ui.interactions

import androidx.navigation.fragment.findNavController
import cc.sylatro.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class AfterAnswerCheck(
    private val fragment: InteractionDetailFragment,
    private val cardId: Long,
    private val scope: CoroutineScope,
) {
    // Moves on to the next waiting card, or leaves the screen once nothing is left to answer.
    fun run() {
        val view = fragment.stackView
        val b = fragment.binding
        // Drops the check when the view is gone or the shown card is no longer the answered one.
        if (b == null || view == null || view.currentId != cardId) {
            scope.cancel()
            return
        }
        val nextId = fragment.nextWaiting(cardId)
        if (nextId != null) {
            view.go(nextId)
        } else {
            val noMoreWaiting = fragment.stack.none {
                // In automatic mode, cards marked noTakeover are not counted as waiting.
                InteractionUi.waiting(it) &&
                    !(fragment.automatic && it.noTakeover)
            }
            if (noMoreWaiting) {
                val dest = fragment.findNavController().currentDestination
                if (dest != null && dest.id == R.id.interactionDetail) {
                    // Arrival mode ends through finishTakeover; otherwise the screen pops back.
                    if (fragment.arrival) {
                        fragment.finishTakeover()
                    } else {
                        fragment.findNavController().navigateUp()
                    }
                }
                scope.cancel()
                return
            }
        }
        scope.cancel()
    }
}
