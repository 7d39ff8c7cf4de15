/*
 * Dismisses an interaction by id through the store, wrapping the possibly null result or any
 * exception in a Result.
 */
package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.InteractionStore

internal class CloseRequest(
    private val store: InteractionStore,
    private val interaction: Interaction,
) {
    suspend fun run(): Result<Interaction?> = runCatching {
        store.dismiss(interaction.id)
    }
}
