/*
 * Sends the chosen button and field values for an interaction to the store by its id; any
 * exception becomes a failed Result instead of propagating.
 */
package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.InteractionStore

internal class AnswerRequest(
    private val store: InteractionStore,
    private val interaction: Interaction,
    private val button: String?,
    private val values: Map<String, String>,
    private val resubmission: Boolean,
) {
    suspend fun run(): Result<Interaction> = runCatching {
        store.answer(interaction.id, button, values, resubmission)
    }
}
