package cc.sylatro.app.interact

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.ui.MainActivity
import cc.sylatro.app.ui.interactions.SpeakHook

/**
 * Posts the owner's notification for each open interaction, opens Sylatro for arrivals when the
 * owner allows it, reads cards aloud when asked, and takes the notification down once the
 * interaction is answered or closed.
 */
object InteractionNotifier {
    /** Notification ids are offset so they never meet the listener's or other features' ids. */
    private const val ID_BASE = 40_000

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** How a card arriving now is shown, given the owner's settings and what is in front. */
    fun display(app: BridgeApp, noTakeover: Boolean): NotifRules.Display = NotifRules.display(
        prefOn = prefs(app).getBoolean("open_on_arrival", true),
        overlayAllowed = Settings.canDrawOverlays(app),
        sylatroInFront = MainActivityState.inFront,
        noTakeover = noTakeover,
    )

    /** The store's change listener: post on arrival, keep open cards shown, cancel closed ones. */
    fun onChange(app: BridgeApp, interaction: Interaction, what: String) {
        when {
            what == "created" -> arrive(app, interaction)
            // A seen notice needs nothing more from the owner.
            what == "seen" && interaction.kind == IKind.NOTICE -> cancel(app, interaction.id)
            what == "seen" -> Unit
            // A finished text panel is refreshed so its notification no longer says "writing".
            what == "stream_done" && interaction.status.open -> post(app, interaction, false)
            else -> cancel(app, interaction.id)
        }
    }

    /** Takes down the notification of interaction [id]. */
    fun cancel(ctx: Context, id: Long) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(ID_BASE + (id % 1_000_000).toInt())
    }

    private fun arrive(app: BridgeApp, i: Interaction) {
        val shown = display(app, i.noTakeover).shownAs
        post(app, i, shown == "full_screen")
        // Over other apps, or inside Sylatro when it is in front, the card opens by itself.
        if (shown == "full_screen" || shown == "sylatro_open") {
            runCatching { app.startActivity(openIntent(app, i.id, shown == "full_screen", true)) }
        }
        if (i.speak && app.speakerReady()) {
            val speaker = app.speaker
            val allowed = NotifRules.shouldSpeak(
                speak = i.speak,
                inCall = speaker.inCall(),
                quiet = speaker.quiet(),
                urgent = i.priority == "urgent",
                urgentInQuietAllowed = prefs(app).getBoolean("speak_urgent_in_dnd", false),
            )
            if (allowed) runCatching { SpeakHook.speak?.invoke(app, i.agent, i.title, i.text ?: "") }
        }
    }

    /** The MainActivity intent that opens interaction [id]. */
    private fun openIntent(ctx: Context, id: Long, arrival: Boolean, automatic: Boolean): Intent =
        Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(MainActivity.EXTRA_INTERACTION_ID, id)
            .putExtra("interaction_arrival", arrival)
            .putExtra("interaction_automatic", automatic)

    private fun post(app: BridgeApp, i: Interaction, fullScreen: Boolean) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        val notifId = ID_BASE + (i.id % 1_000_000).toInt()
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val title = when (i.kind) {
            IKind.QUESTION -> app.getString(R.string.interact_notif_asks, i.agent)
            IKind.HTML -> app.getString(R.string.interact_notif_card, i.agent)
            IKind.NOTICE -> app.getString(R.string.interact_notif_notice, i.agent)
            IKind.TEXT -> if (i.streamDone) app.getString(R.string.interact_notif_notice, i.agent)
                else app.getString(R.string.interact_notif_streaming, i.agent)
        }
        val body = listOfNotNull(i.title.takeIf { it.isNotBlank() }, i.text?.takeIf { it.isNotBlank() })
            .joinToString("\n")
        val publicTitle = app.getString(when (i.kind) {
            IKind.QUESTION -> R.string.interact_public_question
            IKind.HTML -> R.string.interact_public_card
            IKind.NOTICE -> R.string.interact_public_notice
            IKind.TEXT -> R.string.interact_public_streaming
        })
        val channel = if (i.kind == IKind.QUESTION || i.kind == IKind.HTML) "questions" else "notices"
        val open = PendingIntent.getActivity(app, notifId, openIntent(app, i.id, false, false), flags)
        val builder = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(i.title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(i.kind == IKind.NOTICE)
            .setOnlyAlertOnce(true)
            .setCategory(if (i.kind == IKind.QUESTION) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_STATUS)
            .setPriority(if (i.priority == "urgent") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setWhen(i.createdAt)
            .setShowWhen(true)
        // The lock screen shows the card's text only when the owner allows it.
        if (prefs(app).getBoolean("lockscreen_text", false)) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        } else {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(
                NotificationCompat.Builder(app, channel).setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(publicTitle).setContentIntent(open).build()
            )
        }
        if (fullScreen) {
            builder.setFullScreenIntent(
                PendingIntent.getActivity(app, -notifId, openIntent(app, i.id, true, true), flags), true)
        }
        NotifRules.pickActions(i.kind, i.controls).forEachIndexed { n, control ->
            val request = notifId * 8 + n
            when (control) {
                is Control.Button -> builder.addAction(0, control.label, PendingIntent.getBroadcast(app, request,
                    InteractionActionReceiver.answerIntent(app, i.id, control.id), flags))
                is Control.Text -> builder.addAction(
                    NotificationCompat.Action.Builder(0, control.label.ifBlank { app.getString(R.string.interact_reply) },
                        // The reply field's intent must stay mutable so the typed text can be added.
                        PendingIntent.getBroadcast(app, request, InteractionActionReceiver.replyIntent(app, i.id, control.id),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
                        .addRemoteInput(RemoteInput.Builder(InteractionActionReceiver.KEY_REPLY)
                            .setLabel(control.placeholder ?: control.label).build())
                        .build()
                )
                is Control.Link -> builder.addAction(0, control.label.ifBlank { app.getString(R.string.interact_open_link) },
                    PendingIntent.getActivity(app, request, LinkActivity.intent(app, i.id, control.id), flags))
                is Control.Choice -> Unit
            }
        }
        val notification: Notification = builder.build()
        runCatching { nm.notify(notifId, notification) }
    }
}
