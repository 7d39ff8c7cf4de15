/*
 * Posts an owner-review notification for an agent request or interaction record, but only when
 * notification permission is granted. The record's id is hashed to form both the PendingIntent
 * request code and the notification id, so a later record with the same id replaces the earlier
 * notification and its intent. Tapping the notification opens ControlCenterActivity with the id as
 * "review_id".
 */
package cc.sylatro.app.platform

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.granted
import org.json.JSONObject

/** Owner-review notification for agent requests and interactions. */
object PlatformNotifications {
    fun show(app: BridgeApp, record: JSONObject) {
        // Without permission, the record is dropped silently and the caller gets no signal.
        if (!granted(app, "android.permission.POST_NOTIFICATIONS")) return
        val id = record.getString("id")
        // A missing "name" inside "identity" yields an empty string, not "Agent"; the fallback
        // applies only when "identity" is absent.
        val agent = record.optJSONObject("identity")?.optString("name") ?: "Agent"
        val intent = Intent(app, ControlCenterActivity::class.java).putExtra("review_id", id)
        val pending = PendingIntent.getActivity(
            app,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Interactions use their title, owner.configure uses the review_context title, and other
        // records use command, falling back to kind.
        val subject = if (record.optString("kind") == "interaction") record.optString("title")
            else if (record.optString("command") == "owner.configure")
                record.optJSONObject("review_context")?.optString("title") ?: "Review request"
            else record.optString("command", record.optString("kind"))
        // Plain commands read "<agent> requests <command>", everything else "<agent>: <subject>"
        val separator = if (record.optString("kind") != "interaction" && record.optString("command") != "owner.configure")
            " requests " else ": "
        // For example, agent "Bot" with command "files.read" gives "Bot requests files.read".
        val title = "$agent$separator$subject"
        val text = if (record.optString("kind") == "interaction") record.optString("text")
            else "Review the exact request and confirm on this phone."
        val notification = NotificationCompat.Builder(app, "platform_interactions")
            .setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(pending)
            .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(NotificationCompat.Builder(app, "platform_interactions")
                .setSmallIcon(R.drawable.ic_notif).setContentTitle("SYLATRO agent request").build()).build()
        app.getSystemService(NotificationManager::class.java).notify(id.hashCode(), notification)
    }
}
