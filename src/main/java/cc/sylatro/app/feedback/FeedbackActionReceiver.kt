package cc.sylatro.app.feedback

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cc.sylatro.app.BridgeApp

/**
 * Handles the verify action of a feedback notification: moves the report to
 * the chosen status on the owner's behalf, logs it and clears the notification.
 */
class FeedbackActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "cc.sylatro.app.FEEDBACK_VERIFY") return
        val app = context.applicationContext as BridgeApp
        val id = intent.getLongExtra("id", -1)
        // An unknown or missing status leaves the notification in place.
        val target = ReportStatus.of(intent.getStringExtra("to")) ?: return
        // A failed move is swallowed, so the notification is still cancelled.
        runCatching {
            val report = app.feedback.move(id, target, Actor.OWNER, "owner", null)
            app.log.system("audit", "feedback",
                "You marked report ${report.number} ${if (target == ReportStatus.CONFIRMED) "confirmed" else "still broken"}")
        }
        // Notification ids are offset by 5000, so report 7 uses 5007.
        context.getSystemService(NotificationManager::class.java).cancel(5000 + id.toInt())
    }
}
