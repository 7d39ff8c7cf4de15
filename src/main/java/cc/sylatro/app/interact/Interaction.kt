/*
 * Holds one agent-raised interaction as an immutable record and turns its status view into JSON,
 * with the caller supplying the timestamp formatter. Text-kind and stacked interactions carry
 * extra fields, and toJson emits those only when they apply.
 */
package cc.sylatro.app.interact

import org.json.JSONObject

/**
 * An interaction raised by an agent, with its controls, its answer and its lifecycle timestamps.
 */
data class Interaction(
    val id: Long,
    val agentId: String,
    val agent: String,
    val kind: IKind,
    val title: String,
    val text: String?,
    val image: String?,
    val controls: List<Control>,
    val html: String?,
    val priority: String,
    val speak: Boolean,
    val status: IStatus,
    val answer: JSONObject?,
    val createdAt: Long,
    val expiresAt: Long,
    val seenAt: Long?,
    val answeredAt: Long?,
    val closedAt: Long?,
    /** Streamed reply text for [IKind.TEXT]. */
    val streamText: String = "",
    val streamDone: Boolean = false,
    /** Stack group this interaction belongs to, if any. */
    val stack: String? = null,
    val stackIndex: Int = 0,
    val stackSize: Int = 1,
    val swipe: SwipeAnswer? = null,
    val stackAnswered: Int = 0,
    val noTakeover: Boolean = false,
) {
    /**
     * Timestamps stay as Longs in the record and pass through iso only here. Nullable ones become
     * JSONObject.NULL, so the seen_at, answered_at, closed_at and answer keys are present even
     * when unset.
     */
    fun toJson(iso: (Long) -> String): JSONObject =
        JSONObject()
            .put("interaction_id", id)
            .put("kind", kind.id)
            .put("status", status.id)
            .put("title", title)
            .put("priority", priority)
            .put("no_takeover", noTakeover)
            .put("created_at", iso(createdAt))
            .put("expires_at", iso(expiresAt))
            .put("seen_at", seenAt?.let(iso) ?: JSONObject.NULL)
            .put("answer", answer ?: JSONObject.NULL)
            .put("answered_at", answeredAt?.let(iso) ?: JSONObject.NULL)
            .put("closed_at", closedAt?.let(iso) ?: JSONObject.NULL)
            .also {
                // Only the length of the streamed text goes out, not the text itself. For example,
                // a TEXT interaction whose streamText is "hello" emits length 5.
                if (kind == IKind.TEXT) it.put("length", streamText.length).put("done", streamDone)
                if (stack != null) {
                    it.put("stack", stack).put("stack_index", stackIndex).put("stack_size", stackSize)
                    // swipe_answer appears only for a stacked interaction, and it is JSON null
                    // when no swipe was recorded.
                    it.put("swipe_answer", swipe?.toJson() ?: JSONObject.NULL)
                }
            }
}
