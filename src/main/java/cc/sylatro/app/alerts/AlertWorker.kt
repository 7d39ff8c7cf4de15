package cc.sylatro.app.alerts

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cc.sylatro.app.BridgeApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs one email-alert pass ([Alerts.runOnce]) for the one-time and periodic jobs. */
class AlertWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /** The pass talks to the mail relay, so it runs on the IO dispatcher. */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as BridgeApp
        when (app.alerts.runOnce()) {
            // Retry hands the delay to WorkManager's backoff.
            AlertDispatcher.Outcome.Retry -> Result.retry()
            is AlertDispatcher.Outcome.Idle -> Result.success()
        }
    }
}
