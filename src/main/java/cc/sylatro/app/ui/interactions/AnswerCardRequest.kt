/*
 * Submits an answer for one card through the store, returning failures from answerCard inside the
 * Result rather than throwing them.
 */
package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.InteractionStore

internal class AnswerCardRequest(
    private val store: InteractionStore,
    private val cardId: Long,
    private val data: Any,
    private val resubmission: Boolean,
) {
    suspend fun run(): Result<Interaction> = runCatching {
        store.answerCard(cardId, data, resubmission)
    }
}
