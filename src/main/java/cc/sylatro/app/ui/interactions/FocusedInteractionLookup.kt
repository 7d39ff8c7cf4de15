package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.IKind
import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.InteractionStore

/**
 * Finds the interaction this screen is showing, plus its stack when it is an
 * HTML interaction.
 *
 * Prefers [InteractionDetailFragment.focusId] but falls back to
 * [InteractionDetailFragment.interactionId].
 */
internal class FocusedInteractionLookup(
    private val store: InteractionStore,
    private val fragment: InteractionDetailFragment,
) {
    operator fun invoke(): Pair<Interaction?, List<Interaction>> {
        // interactionId is used only when focusId has no stored interaction.
        val target = store.get(fragment.focusId) ?: store.get(fragment.interactionId)
        // A non-HTML or absent target gets an empty stack, never null.
        val stack = target?.takeIf { it.kind == IKind.HTML }
            ?.let { store.stackOf(it) }.orEmpty()
        return target to stack
    }
}
