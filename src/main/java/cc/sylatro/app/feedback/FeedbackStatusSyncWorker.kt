package cc.sylatro.app.feedback

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import cc.sylatro.app.BridgeApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Background pull of the team's status changes: a one-shot run on demand plus a periodic run
 * every six hours, both requiring a network connection.
 */
internal class FeedbackStatusSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * run() blocks on the pull lock and on network I/O, so it must stay off the main thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as BridgeApp
        // Success, not retry, so that a disabled feature doesn't keep re-running under backoff.
        if (!FeedbackUploader.configured || !app.settings.feedbackUpload) return@withContext Result.success()
        when (FeedbackStatusSync.run(app)) {
            FeedbackStatusSync.Outcome.DONE -> Result.success()
            // Retry hands the delay to WorkManager's exponential backoff, starting at 5 minutes
            // for periodic runs and 1 minute for immediate ones.
            FeedbackStatusSync.Outcome.RETRY -> Result.retry()
        }
    }

    companion object {
        private const val PERIODIC = "sylatro-feedback-status-periodic"
        private const val NOW = "sylatro-feedback-status-now"

        private val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Schedules the periodic pull (kept if already scheduled) and an immediate one.
         *  A WorkManager failure is swallowed rather than passed to the caller. */
        fun schedule(ctx: Context) {
            if (!FeedbackUploader.configured) return
            runCatching {
                val wm = WorkManager.getInstance(ctx)
                // KEEP leaves an existing schedule untouched, so calling this on every start
                // doesn't restart the six-hour period.
                wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequest.Builder(FeedbackStatusSyncWorker::class.java, 6, TimeUnit.HOURS)
                        .setConstraints(network)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES).build())
                // Inside the same runCatching, so a failure to enqueue the periodic work also
                // skips the immediate run.
                runNow(ctx)
            }
        }

        /** Enqueues an immediate pull, replacing one that is already queued. */
        fun runNow(ctx: Context) {
            if (!FeedbackUploader.configured) return
            runCatching {
                WorkManager.getInstance(ctx).enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(FeedbackStatusSyncWorker::class.java)
                        .setConstraints(network)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES).build())
            }
        }
    }
}
