package cc.sylatro.app.relay

import android.content.Intent

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Handles relay wake-up pushes. */
class RelayPushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Data messages of any other type are dropped.
        if (message.data["type"] != "relay_wake") return
        val app = application as BridgeApp
        // A push never overrides the user's choice: both the listener setting and the relay switch
        // must be on.
        if (!app.settings.listenerEnabled || !RelayStore(app).enabled) return

        val running = BridgeService.running
        if (running != null) {
            running.relay.wake() // service alive: wake the relay now
        } else {
            // Service stopped: start it. A foreground start that is not
            // permitted is ignored.
            @Suppress("TooGenericExceptionCaught")
            try {
                startForegroundService(
                    Intent(this, BridgeService::class.java)
                        .setAction("cc.sylatro.app.RELAY_WAKE").putExtra("background", true),
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * With no running service, this does nothing.
     */
    override fun onNewToken(token: String) {
        // Token rotated: a live service wakes its relay now.
        BridgeService.running?.relay?.wake()
    }
}
