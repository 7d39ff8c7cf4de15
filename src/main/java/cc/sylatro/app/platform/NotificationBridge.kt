package cc.sylatro.app.platform

import android.app.KeyguardManager
import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ApiError
import org.json.JSONArray
import org.json.JSONObject

/**
 * The notification listener: feeds applet workflows (`ApplicationEvents.notification`), tells
 * agents that a permitted app posted, and lists or answers notifications of the apps the owner
 * picked for each agent (setting `notification_apps:<agent>`).
 */
class NotificationBridge : NotificationListenerService() {
    private val app get() = application as BridgeApp

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
        app.platform.changed()
    }

    override fun onListenerDisconnected() {
        if (instance === this) instance = null
        app.platform.changed()
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val platform = app.platform
        platform.applicationEvents.notification(sbn.packageName, sbn.key, sbn.postTime, title, text)
        app.policy.agents().filter {
            sbn.packageName in allowed(it.id) && platform.hasGrant(it.id, "notifications.read")
        }.forEach { platform.store.emit(it.id, "notification.changed", sbn.packageName) }
    }

    /** The packages the owner let this agent see. */
    private fun allowed(agent: String): List<String> =
        app.platform.store.setting("notification_apps:$agent").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun locked() = getSystemService(KeyguardManager::class.java).isDeviceLocked

    /** A digest of what the agent saw, so a reply to a changed notification is refused. */
    private fun fingerprint(sbn: StatusBarNotification): String {
        val extras = sbn.notification.extras
        return PlatformStore.digest(JSONObject().put("key", sbn.key).put("posted_at", sbn.postTime)
            .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty())
            .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty())).take(32)
    }

    private fun replyActions(sbn: StatusBarNotification): List<Notification.Action> =
        sbn.notification.actions.orEmpty().filter { action -> action.remoteInputs?.any { it.allowFreeFormInput } == true }

    /** Up to 100 current notifications of the agent's permitted apps, newest first. */
    fun list(agent: String): JSONObject {
        if (locked()) throw ApiError(409, "device_locked", "Unlock to read notifications")
        val apps = allowed(agent)
        val items = activeNotifications.orEmpty().filter { it.packageName in apps }
            .sortedByDescending { it.postTime }.take(100).map { sbn ->
                val extras = sbn.notification.extras
                JSONObject().put("id", sbn.key).put("package", sbn.packageName).put("posted_at", sbn.postTime)
                    .put("fingerprint", fingerprint(sbn))
                    .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty())
                    .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty())
                    .put("reply_actions", JSONArray(replyActions(sbn).mapIndexed { index, action ->
                        JSONObject().put("index", index).put("label", action.title?.toString().orEmpty())
                    }))
            }
        return JSONObject().put("notifications", JSONArray(items)).put("content_is_untrusted", true)
    }

    /** Replies through the notification's own reply action; Android does not confirm delivery. */
    fun reply(agent: String, id: String, fingerprint: String, actionIndex: Int, text: String): JSONObject {
        if (locked()) throw ApiError(409, "device_locked", "Unlock to reply")
        val sbn = activeNotifications.orEmpty().firstOrNull { it.key == id && it.packageName in allowed(agent) }
            ?: throw ApiError(404, "notification_not_found", "This notification is gone")
        if (fingerprint(sbn) != fingerprint) throw ApiError(409, "stale_notification", "The notification changed; list again")
        val action = replyActions(sbn).getOrNull(actionIndex)
            ?: throw ApiError(422, "invalid_parameter", "No reply action with this index")
        val intent = Intent()
        val results = Bundle()
        action.remoteInputs.filter { it.allowFreeFormInput }.forEach { results.putCharSequence(it.resultKey, text) }
        RemoteInput.addResultsToIntent(action.remoteInputs, intent, results)
        action.actionIntent.send(this, 0, intent)
        return JSONObject().put("dispatched", true).put("outcome", "unverified")
    }

    companion object {
        @Volatile var instance: NotificationBridge? = null
            private set
    }
}
