package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.InteractionStore

/**
 * Sends a swipe answer through [InteractionStore.answerSwipe] and returns the
 * outcome as a [Result]. Anything the store throws comes back as
 * `Result.failure` instead of propagating.
 */
internal fun swipeAnswerResult(
    store: InteractionStore,
    interaction: Interaction,
    dir: String,
): Result<Interaction> = runCatching { store.answerSwipe(interaction.id, dir) }
