/*
 * On each alarm broadcast, runs the schedule store's tick on an IO coroutine. goAsync keeps the
 * broadcast open, and finish in the finally block releases it whether tick returns or throws.
 */
package cc.sylatro.app.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cc.sylatro.app.BridgeApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val pending = goAsync()
        val app = context.applicationContext as BridgeApp
        CoroutineScope(Dispatchers.IO).launch {
            try {
                app.schedules.tick()
            } finally {
                pending.finish()
            }
        }
    }
}
