package cc.sylatro.app.dog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cc.sylatro.app.BridgeApp

/** The monitor notification's Stop action. */
class DogStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as BridgeApp).dog.stop()
    }
}
