package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.IKind
import cc.sylatro.app.interact.IStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * One pass of [FocusRefreshWatcher]: wait a beat, read the interaction off the
 * main thread, show it, then mark it seen once.
 */
internal class FocusRefreshStep(
    private val first: Ref.BooleanRef,
    private val fragment: InteractionDetailFragment,
) {
    /**
     * The change value is ignored, and each pass rereads the store.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") change: Long) {
        // Debounce every change after the first one.
        if (!first.element) delay(300L)
        // Cleared after the check, so only the very first change renders without the 300 ms wait.
        first.element = false

        val store = fragment.app.interactions
        // The store is read on IO, and rendering below runs back on the caller's context.
        val (target, stack) = withContext(Dispatchers.IO) {
            FocusedInteractionLookup(store, fragment)()
        }
        if (target != null && target.kind == IKind.HTML) {
            fragment.renderStack(stack, target)
        } else {
            fragment.render(target)
        }
        // Mark a pending non-question interaction seen, at most once per screen.
        if (target != null && !fragment.seenAsked &&
            !InteractionUi.isQuestion(target) &&
            target.status == IStatus.PENDING
        ) {
            // Set before the write, so a failed or cancelled mark is never retried on this screen.
            fragment.seenAsked = true
            withContext(Dispatchers.IO) {
                MarkSeenTask(store, target)()
            }
        }
    }
}
