package cc.sylatro.app.planned

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.platform.NotificationBridge
import org.json.JSONArray
import org.json.JSONObject

/**
 * The notification texts `GET /v1/notifications` serves: kept in RAM only, read from the notification
 * listener ([NotificationBridge]) while it is connected, at most 100 active ones, newest first.
 */
object NotificationMemory {
    private const val MAX = 100
    private val items = LinkedHashMap<String, JSONObject>()

    /** Whether the owner gave Sylatro notification access. */
    fun allowed(ctx: Context): Boolean =
        ctx.packageName in NotificationManagerCompat.getEnabledListenerPackages(ctx)

    /** Remembers one posted notification; Sylatro's own are left out. */
    @Synchronized private fun remember(sbn: StatusBarNotification, ownPackage: String) {
        if (sbn.packageName == ownPackage) return
        val extras = sbn.notification.extras
        items.remove(sbn.key)
        items[sbn.key] = JSONObject()
            .put("id", sbn.key)
            .put("package", sbn.packageName)
            .put("posted_at", isoAt(sbn.postTime))
            .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty())
            .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty())
        // The oldest go first once more than 100 are held.
        while (items.size > MAX) items.remove(items.keys.first())
    }

    /**
     * The active notifications, newest first. While the listener is connected they are read from it afresh, so
     * dismissed ones drop out; otherwise the last ones read are given.
     */
    @Synchronized fun read(): JSONArray {
        NotificationBridge.instance?.let { listener ->
            val active = runCatching { listener.activeNotifications }.getOrNull() ?: return@let
            items.clear()
            active.sortedBy { it.postTime }.forEach { remember(it, listener.packageName) }
        }
        return JSONArray(items.values.reversed().map { JSONObject(it.toString()) })
    }

    /** Forgets everything, as when the listener or the notifications switch is turned off. */
    @Synchronized fun clear() = items.clear()
}
