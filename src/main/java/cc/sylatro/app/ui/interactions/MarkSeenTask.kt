package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.InteractionStore

/** Marks [interaction] as seen in the store, ignoring any failure. */
internal class MarkSeenTask(
    private val store: InteractionStore,
    private val interaction: Interaction,
) {
    operator fun invoke() {
        // A failed write is dropped, and the caller gets no signal.
        runCatching { store.markSeen(interaction.id) }
    }
}
