package cc.sylatro.app.ui.interactions

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collectLatest

/**
 * Re-renders the screen on every change of the interaction store; a pass still
 * running is cancelled when a newer change arrives.
 */
internal class FocusRefreshWatcher(
    private val fragment: InteractionDetailFragment,
) {
    suspend fun watch() {
        // Shared by every pass, and starts true so the first change renders at once.
        val probe = Ref.BooleanRef()
        probe.element = true
        fragment.app.interactions.changed.collectLatest(
            FocusRefreshStep(probe, fragment)::invoke,
        )
    }
}
