/*
 * Android's binding of the app's accessibility services and notification listener, which the Robolectric host
 * lacks: when the owner's secure settings (`enabled_accessibility_services`, `enabled_notification_listeners`) name
 * one of the app's services, the system creates it, binds it and connects it (onServiceConnected,
 * onListenerConnected); when access is taken away, it is disconnected, unbound and destroyed. Other apps'
 * notifications ([notify], each with a Reply action) reach the bound listener, and the replies sent through their
 * action are kept, as the other app would get them. The host (AppStart) installs it for each app it starts.
 */
package testhost

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object HostBinder {
    private const val LISTENERS = "enabled_notification_listeners"
    private const val REPLY = "testhost.REPLY"
    private lateinit var app: Application
    /** The bound services, by class name. */
    private val bound = LinkedHashMap<String, ServiceController<out Service>>()
    /** Other apps' notifications, with the replies each one's action got. */
    private val posted = mutableListOf<Pair<StatusBarNotification, MutableList<String>>>()

    fun install(app: Application) {
        bound.values.forEach { runCatching { unbind(it) } } // the last start's
        bound.clear()
        posted.clear()
        this.app = app
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = sync()
        }
        listOf(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, LISTENERS)
            .forEach { app.contentResolver.registerContentObserver(Settings.Secure.getUriFor(it), false, observer) }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(REPLY) ?: return
                posted.getOrNull(intent.getIntExtra("n", 0))?.second?.add(text.toString())
            }
        }, IntentFilter(REPLY), Context.RECEIVER_EXPORTED)
        sync()
    }

    /** Binds the services the settings name and unbinds those they no longer name. */
    private fun sync() {
        val on = listOf(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, LISTENERS)
            .flatMap { Settings.Secure.getString(app.contentResolver, it).orEmpty().split(':') }
            .mapNotNull(ComponentName::unflattenFromString).filter { it.packageName == app.packageName }.map { it.className }
        (bound.keys - on.toSet()).forEach { unbind(bound.remove(it)!!) }
        for (name in on.distinct() - bound.keys) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name, true, app.classLoader) as Class<Service>
            val service = Robolectric.buildService(cls, Intent().setClassName(app, name)).create().bind()
            bound[name] = service
            when (val s = service.get()) {
                is NotificationListenerService -> {
                    posted.forEach { shadowOf(s).addActiveNotification(it.first) }
                    s.onListenerConnected()
                }
                is AccessibilityService -> AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                    .apply { isAccessible = true }.invoke(s)
            }
        }
    }

    private fun unbind(service: ServiceController<out Service>) {
        (service.get() as? NotificationListenerService)?.onListenerDisconnected()
        service.unbind().destroy()
    }

    /** Another app, [pkg], posts a notification with a Reply action; the bound listener hears of it. */
    fun notify(pkg: String, title: String, text: String): String {
        val n = posted.size
        val reply = PendingIntent.getBroadcast(app, n, Intent(REPLY).setPackage(app.packageName).putExtra("n", n),
            PendingIntent.FLAG_MUTABLE)
        val notification = Notification.Builder(app, "messages").setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title).setContentText(text)
            .addAction(Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(RemoteInput.Builder(REPLY).setLabel("Reply").build()).build())
            .build()
        val sbn = StatusBarNotification(pkg, pkg, n + 1, null, 10_100 + n, 0, notification, Process.myUserHandle(), null,
            System.currentTimeMillis())
        posted += sbn to mutableListOf()
        bound.values.map { it.get() }.filterIsInstance<NotificationListenerService>().forEach {
            shadowOf(it).addActiveNotification(sbn)
            it.onNotificationPosted(sbn)
        }
        return "posted ${sbn.key}\n"
    }

    /** Other apps' notifications, a line each, with the replies their action got. */
    fun shade(): String = posted.joinToString("") { (s, replies) ->
        val e = s.notification.extras
        "${s.packageName}: ${e.getCharSequence(Notification.EXTRA_TITLE)} | ${e.getCharSequence(Notification.EXTRA_TEXT)}  [Reply]" +
            replies.joinToString("") { "  replied: $it" } + "\n"
    }
}
