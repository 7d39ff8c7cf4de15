/*
 * Turns a notification button tap or inline reply into an answer on the app's interaction store,
 * working on a background thread while the broadcast is held open. The companion builds the
 * intents that onReceive reads back, so both must agree on the action strings and the
 * interaction_id and control_id extras. After answering, it writes an audit or diagnostic log
 * entry and decides whether to cancel the notification.
 */
package cc.sylatro.app.interact

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.log.LogStore

/**
 * Handles the quick-answer buttons and the inline-reply field of an interaction notification and
 * passes the answer to [InteractionStore.answer].
 */
class InteractionActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored without touching the store.
        val mode = when (intent.action) {
            ACTION_ANSWER -> "button"
            ACTION_REPLY -> "reply"
            else -> return
        }
        val interactionId = intent.getLongExtra("interaction_id", -1L)
        val control = intent.getStringExtra("control_id") ?: return
        // A missing id reads as the -1 default, so a negative id or a missing control id drops the
        // broadcast.
        if (interactionId < 0) return
        // The inline reply's typed text, trimmed.
        val reply = if (mode == "reply") {
            RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_REPLY)?.toString()?.trim()
        } else null
        val app = context.applicationContext as BridgeApp
        val pending = goAsync()
        // Answer off the main thread; goAsync keeps the broadcast alive until finish().
        Thread {
            try {
                val result = runCatching {
                    // A button sends its control id as the chosen control with no values. A reply
                    // sends no control and maps the text field's id to the typed text.
                    if (mode == "button") app.interactions.answer(interactionId, control, emptyMap())
                    else reply?.takeIf { it.isNotEmpty() }?.let {
                        app.interactions.answer(interactionId, null, mapOf(control to it))
                    }
                }
                val answered = result.getOrNull()
                if (answered != null) {
                    app.log.system("audit", "interaction",
                        "You answered ${answered.agent}'s question from the notification")
                }
                result.exceptionOrNull()?.let {
                    app.log.system("diagnostic", "interaction",
                        "Couldn't answer interaction $interactionId from the notification: ${it.message}", "warn")
                }
                // Cancel the notification on failure or once an answer went through; otherwise keep it.
                if (result.isFailure || answered != null) {
                    InteractionNotifier.cancel(context, interactionId)
                }
            } finally {
                // This sits in finally so the held broadcast is released even if logging or
                // cancelling throws.
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val ACTION_ANSWER = "cc.sylatro.app.INTERACTION_ANSWER"
        const val ACTION_REPLY = "cc.sylatro.app.INTERACTION_REPLY"
        const val KEY_REPLY = "reply"

        /**
         * Both builders target this receiver explicitly, and onReceive ignores any id that is
         * negative.
         */
        fun answerIntent(ctx: Context, id: Long, buttonId: String): Intent =
            Intent(ctx, InteractionActionReceiver::class.java)
                .setAction(ACTION_ANSWER)
                .putExtra("interaction_id", id)
                .putExtra("control_id", buttonId)

        fun replyIntent(ctx: Context, id: Long, textId: String): Intent =
            Intent(ctx, InteractionActionReceiver::class.java)
                .setAction(ACTION_REPLY)
                .putExtra("interaction_id", id)
                .putExtra("control_id", textId)
    }
}
