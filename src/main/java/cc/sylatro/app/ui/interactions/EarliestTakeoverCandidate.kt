package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.InteractionStore

/**
 * The earliest waiting question other than the one this screen shows, or null
 * if there isn't one or the store can't be read.
 *
 * An interaction whose `noTakeover` flag is set is skipped.
 */
internal class EarliestTakeoverCandidate(
    private val store: InteractionStore,
    private val fragment: InteractionDetailFragment,
) {
    /**
     * Any store failure becomes null, indistinguishable from having no candidate.
     */
    operator fun invoke(): Long? = runCatching {
        // Earliest is taken as the lowest id.
        store.waitingQuestions()
            .filter { it.id != fragment.interactionId && !it.noTakeover }
            .minByOrNull { it.id }
            ?.id
    }.getOrNull()
}
