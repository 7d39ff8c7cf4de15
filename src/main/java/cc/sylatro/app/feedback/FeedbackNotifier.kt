/*
 * Posts and clears per-report status notifications. createChannel registers the low-importance
 * channel that statusChanged posts to. statusChanged derives a notification id from the report id
 * and cancels it when StatusMachine says the status doesn't notify the owner. Otherwise it posts a
 * notification whose tap opens MainActivity with report_id, and whose two actions broadcast ACTION
 * to FeedbackActionReceiver with the target status id.
 */
package cc.sylatro.app.feedback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import cc.sylatro.app.R
import cc.sylatro.app.ui.MainActivity

/** Status-change notifications: one per report on the `feedback`
 *  channel, tap → report detail, with Confirmed/Still-broken actions. */
object FeedbackNotifier {
    const val CHANNEL = "feedback"
    const val ACTION = "cc.sylatro.app.FEEDBACK_VERIFY"

    fun createChannel(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL, ctx.getString(R.string.channel_feedback), NotificationManager.IMPORTANCE_LOW,
        ).apply { description = ctx.getString(R.string.channel_feedback_desc) }
        mgr.createNotificationChannel(ch)
    }

    /** Notify the owner of a status change; for statuses that don't
     *  notify the owner, cancel the report's notification instead. */
    fun statusChanged(ctx: Context, r: Report) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        // The id is 5000 plus the report id, so report 7 always uses 5007, and a later status
        // change replaces or cancels that same notification.
        val id = 5000 + r.id.toInt()
        if (!StatusMachine.notifiesOwner(r.status)) {
            mgr.cancel(id)
            return
        }
        val tap = PendingIntent.getActivity(
            ctx, id,
            Intent(ctx, MainActivity::class.java)
                .putExtra("report_id", r.id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Only the label text before " —" is used, lowercased: a label "Fixed — please check"
        // gives "fixed", and a label without the dash is used whole.
        val title = ctx.getString(
            R.string.feedback_notif_title, r.number,
            StatusMachine.label(r.status).substringBefore(" —").lowercase(),
        )
        val b = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(ctx.getColor(R.color.brand_primary))
            .setContentTitle(title)
            .setContentText(r.history.lastOrNull()?.note ?: r.firstLine)
            .setContentIntent(tap)
            .setAutoCancel(true)
        b.addAction(0, ctx.getString(R.string.feedback_confirm), actionIntent(ctx, id, r, ReportStatus.CONFIRMED, 1))
        b.addAction(0, ctx.getString(R.string.feedback_still_broken), actionIntent(ctx, id, r, ReportStatus.REOPENED, 2))
        mgr.notify(id, b.build())
    }

    /**
     * Request codes differ per report and per action: report 7 gets 50071 for Confirmed and 50072
     * for Still broken, so FLAG_UPDATE_CURRENT never overwrites another action's extras.
     */
    private fun actionIntent(ctx: Context, notifId: Int, r: Report, to: ReportStatus, req: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, notifId * 10 + req,
            Intent(ctx, FeedbackActionReceiver::class.java)
                .setAction(ACTION)
                .putExtra("id", r.id)
                .putExtra("to", to.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
