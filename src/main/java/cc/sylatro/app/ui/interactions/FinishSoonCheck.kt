/*
 * Ends the takeover once its delay has passed, unless the view is gone, an answer is being edited
 * or navigation has already left the detail screen.
 */
package cc.sylatro.app.ui.interactions

import androidx.navigation.fragment.findNavController
import cc.sylatro.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class FinishSoonCheck(
    private val fragment: InteractionDetailFragment,
    private val scope: CoroutineScope,
) {
    fun run() {
        val b = fragment.binding
        if (b != null && !fragment.editingAnswer) {
            val dest = fragment.findNavController().currentDestination
            if (dest != null && dest.id == R.id.interactionDetail) {
                fragment.finishTakeover()
            }
        }
        // Cancelled on every path so the check runs only once.
        scope.cancel()
    }
}
