package cc.sylatro.app.tour

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The tour's ongoing status notification. While a tour is live it says a tour is
 * running for the agent and offers three actions from the shade:
 *
 *  - **Ask** — a `RemoteInput` that sends one typed question for the tour.
 *    `setAllowGeneratedReplies(false)` means the OS offers no generated replies.
 *  - **Pause / Resume** — toggles the tour's pause state.
 *  - **End** — stops the tour.
 *
 * Reacts to the tour flow, so Pause/Resume and caption changes re-post it.
 */
object TourNotifier {

    const val CHANNEL = "tour"
    const val NOTIF_ID = 6100

    /** Extra set on the content intent that opens `MainActivity`. */
    const val EXTRA_OPEN_TOUR = "open_tour"

    /** The slice of a tour this notification depends on (updates only on change). */
    private data class Shown(
        val id: String,
        val agent: String,
        val kinds: List<String>,
        val paused: Boolean,
        val caption: String?,
    )

    private fun Tour.shown() = Shown(id, agent, kinds, paused, caption)

    /**
     * Follows the tour and keeps the notification in step: posted while a tour is
     * live, withdrawn when it ends.
     *
     * A re-post for the same tour in the same pause state first waits
     * [THROTTLE_MS]; a newer value arriving during the wait replaces it.
     */
    suspend fun follow(app: BridgeApp, state: StateFlow<Tour?>) {
        /**
         * Tracks what was actually posted. It is reset when the tour ends, so the next tour posts
         * at once.
         */
        var lastPosted: Shown? = null
        state
            .map { tour -> tour?.shown() }
            .distinctUntilChanged()
            .collectLatest { shown ->
                if (shown == null) {
                    cancel(app)
                    lastPosted = null
                    return@collectLatest
                }
                // The first post, a new tour and a pause toggle all post without waiting.
                lastPosted?.let { last ->
                    if (last.id == shown.id && last.paused == shown.paused) {
                        // Only the caption, agent or kinds changed; wait before re-posting.
                        delay(THROTTLE_MS)
                    }
                }
                post(app, shown)
                // Set only after posting. If the delay is cancelled, this keeps the earlier value,
                // so the next value is compared with what was really shown.
                lastPosted = shown
            }
    }

    /** How long to wait before re-posting a tour whose id and pause state are unchanged (ms). */
    private const val THROTTLE_MS = 3_000L

    /**
     * Posts the notification for the current tour, or withdraws it if none is
     * running.
     */
    fun refresh(app: BridgeApp) {
        val tour = app.tours.current()
        // Posts straight away, without the throttle, and leaves follow's lastPosted untouched.
        if (tour == null) cancel(app) else post(app, tour.shown())
    }

    /** Withdraws the tour notification. */
    fun cancel(ctx: Context) {
        // Any exception here is dropped, so withdrawing never throws to the caller.
        runCatching {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
        }
    }

    private fun ensureChannel(ctx: Context, nm: NotificationManager) {
        // Returns early when the channel exists, so later changes to its name, description or
        // sound never reach an installed channel.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        val ch = NotificationChannel(
            CHANNEL,
            ctx.getString(R.string.tour_channel),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        ch.description = ctx.getString(R.string.tour_channel_desc)
        // No sound or vibration on the channel itself, matching setSilent on every post.
        ch.setSound(null, null)
        ch.enableVibration(false)
        nm.createNotificationChannel(ch)
    }

    private fun post(ctx: Context, s: Shown) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created before the enabled check, so it exists in settings even while
        // notifications are off.
        ensureChannel(ctx, nm)
        if (!nm.areNotificationsEnabled()) return

        // Kinds with no label show their raw key, e.g. ["walk", "x"] with only "walk" labelled
        // gives "Walk, x".
        val kinds = s.kinds.joinToString(", ") { TourKinds.labels[it] ?: it }

        // Each PendingIntent has its own request code, NOTIF_ID to NOTIF_ID + 3.
        // FLAG_UPDATE_CURRENT replaces the extras, so a re-post carries the current tour id.
        val contentIntent = PendingIntent.getActivity(
            ctx, NOTIF_ID,
            Intent().setClassName(ctx, "cc.sylatro.app.ui.MainActivity")
                .putExtra(EXTRA_OPEN_TOUR, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // No generated replies; only a typed question is sent.
        val askAction = NotificationCompat.Action.Builder(
            0, ctx.getString(R.string.tour_notif_ask),
            PendingIntent.getBroadcast(
                ctx, NOTIF_ID + 1,
                TourActionReceiver.intent(ctx, "cc.sylatro.app.TOUR_ASK", s.id),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        ).addRemoteInput(
            RemoteInput.Builder("question")
                .setLabel(ctx.getString(R.string.tour_notif_ask_label, s.agent))
                .build(),
        ).setAllowGeneratedReplies(false).build()

        // Pause and Resume share request code NOTIF_ID + 2. Their different action strings keep
        // them separate PendingIntents. Unlike Ask, which must be mutable so the system can add
        // the typed reply, this one is immutable.
        val pauseAction = NotificationCompat.Action.Builder(
            0,
            ctx.getString(if (s.paused) R.string.tour_resume else R.string.tour_pause),
            PendingIntent.getBroadcast(
                ctx, NOTIF_ID + 2,
                TourActionReceiver.intent(
                    ctx,
                    if (s.paused) "cc.sylatro.app.TOUR_RESUME" else "cc.sylatro.app.TOUR_PAUSE",
                    s.id,
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        ).build()

        val endAction = NotificationCompat.Action.Builder(
            0, ctx.getString(R.string.tour_end),
            PendingIntent.getBroadcast(
                ctx, NOTIF_ID + 3,
                TourActionReceiver.intent(ctx, "cc.sylatro.app.TOUR_END", s.id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        ).build()

        // Paused wins over the caption. A blank caption falls through to the waiting text.
        val body = when {
            s.paused -> ctx.getString(R.string.tour_notif_paused)
            !s.caption.isNullOrBlank() -> s.caption
            else -> ctx.getString(R.string.tour_notif_waiting, s.agent)
        }

        // Ongoing so it can't be swiped away. Silent and alert-once keep caption re-posts quiet.
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(ctx.getColor(R.color.brand_primary))
            .setContentTitle(ctx.getString(R.string.tour_notif_title, s.agent, kinds))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .addAction(askAction)
            .addAction(pauseAction)
            .addAction(endAction)
            .build()

        // A failed notify is dropped; follow still records this as posted.
        runCatching { nm.notify(NOTIF_ID, n) }
    }
}
