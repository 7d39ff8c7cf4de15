/*
 * Posts and removes a single ongoing, silent status notification for the dog monitor. post does
 * nothing unless the status is running. It creates the low-importance channel if missing and skips
 * posting when notifications are disabled. It then builds a tap intent that reopens the main
 * screen and a Stop action sent to DogStopReceiver. post and cancel share NOTIF_ID, so each post
 * replaces the same notification and cancel removes it.
 */
package cc.sylatro.app.dog

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import cc.sylatro.app.R

/** The persistent, tap-to-open monitor notification: a quiet, silent, low-importance channel,
 * a title and the live [DogStatus] line, and Stop. */
object DogNotifier {
    /**
     * Also used as the request code for the open intent, with NOTIF_ID + 1 for the stop broadcast,
     * so the two PendingIntents never collide.
     */
    const val NOTIF_ID = 6200
    const val CHANNEL = "dog_monitor"
    const val EXTRA_OPEN_DOG = "open_dog" // set for the main screen on tap

    @SuppressLint("MissingPermission")
    fun post(ctx: Context, s: DogStatus, tracker: DogTracker? = null) {
        if (!s.running) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so changes to these settings only apply when the
        // channel is first created.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            // Silent, no sound or vibration, low importance.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, ctx.getString(R.string.dog_title),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = ctx.getString(R.string.dog_channel_desc)
                    setSound(null, null)
                    enableVibration(false)
                })
        }
        // Nothing is posted when the user has turned notifications off.
        if (!nm.areNotificationsEnabled()) return
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and SINGLE_TOP
        // reuses a MainActivity already on top.
        val open = PendingIntent.getActivity(
            ctx, NOTIF_ID,
            Intent().setClassName(ctx, "cc.sylatro.app.ui.MainActivity")
                .putExtra(EXTRA_OPEN_DOG, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getBroadcast(
            ctx, NOTIF_ID + 1, Intent(ctx, DogStopReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // An error takes precedence over the current flavour line.
        val last = s.error ?: DogWords.line(ctx, tracker?.latest())
        // Ongoing and only-alert-once let repeated posts update the text in place without alerting
        // again.
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(ctx.getColor(R.color.brand_primary))
            .setContentTitle(ctx.getString(R.string.dog_notif_title))
            .setContentText(last)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .addAction(0, ctx.getString(R.string.dog_stop), stop)
            .build()
        // Failures from notify, such as a missing runtime permission, are swallowed.
        runCatching { nm.notify(NOTIF_ID, n) }
    }

    /**
     * The trailing let {} discards the Result, so cancel returns Unit.
     */
    fun cancel(ctx: Context) = runCatching {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
    }.let {}
}
