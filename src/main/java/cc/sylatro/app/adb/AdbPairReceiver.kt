package cc.sylatro.app.adb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The "Enter code" reply of the pairing notification: hands the typed code to [AdbPairing.submit]. */
class AdbPairReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = AdbPairing.codeFrom(intent) ?: return
        // submit works on its own scope; the receiver is kept alive until it is done.
        val pending = goAsync()
        AdbPairing.submit(context, code) { pending.finish() }
    }
}
