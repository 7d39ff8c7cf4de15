package cc.sylatro.app.planned

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cc.sylatro.app.BridgeApp

/** The timed-restore alarm set by [Hardware]: puts back the timed phone settings that are due. */
class RestoreControlsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as BridgeApp).hardware.restoreDue(false)
    }
}
