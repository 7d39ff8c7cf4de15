package cc.sylatro.app.planned

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cc.sylatro.app.BridgeApp

/** The "Stop / undo" action of the device-controls notification: the owner stops torch, ringing and timed settings. */
class ControlsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as BridgeApp).hardware.stop(owner = true)
    }
}
