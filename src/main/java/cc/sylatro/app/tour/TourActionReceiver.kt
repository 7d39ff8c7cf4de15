package cc.sylatro.app.tour

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import kotlinx.coroutines.runBlocking

// Handles the tour notification's action buttons off the main thread.
// Every handler first checks the intent's tour_id is still the current tour, so a stale
// notification button can only refresh - it can never pause, end, or ask for a different tour.
class TourActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as BridgeApp
        // With no tour id the broadcast is ignored before goAsync, so there is nothing to finish.
        val tourId = intent.getStringExtra(EXTRA_TOUR_ID) ?: return
        val action = intent.action
        // goAsync keeps the broadcast alive off the main thread; the finally block must call
        // finish on every path, including the stale early return and exceptions.
        val pending = goAsync()
        Thread {
            try {
                // Stale action = this tourId is no longer the current tour: do nothing but
                // refresh the notification, never touch state.
                if (app.tours.current()?.id != tourId) { TourNotifier.refresh(app); return@Thread }
                when (action) {
                    ACTION_PAUSE -> app.tours.setPaused(true, tourId)
                    ACTION_RESUME -> app.tours.setPaused(false, tourId)
                    ACTION_END -> app.tours.endIfCurrent(tourId, context.getString(R.string.tour_end_reason))
                    ACTION_ASK -> {
                        val q = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence(KEY_QUESTION)?.toString()?.trim()
                        // A reply that is blank after trimming is dropped, but the notification is
                        // still refreshed.
                        if (!q.isNullOrEmpty()) {
                            runCatching { runBlocking { app.tours.ask(q, false) } }.onFailure {
                                // Only the exception class name is logged, not its message.
                                app.log.system("diagnostic", "service",
                                    "Couldn't send the tour question: ${it.javaClass.simpleName}", "warn")
                            }
                        }
                        // Reposting after a direct reply clears the pending reply state on the
                        // notification.
                        TourNotifier.refresh(app)
                    }
                }
            } finally { pending.finish() }
        }.start()
    }

    companion object {
        const val EXTRA_TOUR_ID = "tour_id"
        const val KEY_QUESTION = "question"
        const val ACTION_PAUSE = "cc.sylatro.app.TOUR_PAUSE"
        const val ACTION_RESUME = "cc.sylatro.app.TOUR_RESUME"
        const val ACTION_END = "cc.sylatro.app.TOUR_END"
        const val ACTION_ASK = "cc.sylatro.app.TOUR_ASK"

        fun intent(ctx: Context, action: String, tourId: String): Intent =
            Intent(ctx, TourActionReceiver::class.java).setAction(action).putExtra(EXTRA_TOUR_ID, tourId)
    }
}
