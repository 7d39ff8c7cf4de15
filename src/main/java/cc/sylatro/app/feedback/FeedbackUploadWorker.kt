/*
 * Drains queued feedback in the background: a one-time WorkManager job sends pending reports
 * through FeedbackUploader, then sends history rows tied to reports that have a server id. Both
 * phases re-read the feedback store in batches and recheck the upload setting before every item. A
 * retry outcome makes WorkManager reschedule the job with exponential backoff.
 */
package cc.sylatro.app.feedback

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import cc.sylatro.app.BridgeApp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeedbackUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as BridgeApp
        // Having nothing to do counts as success, so the job is not rescheduled.
        if (!FeedbackUploader.configured || !app.settings.feedbackUpload) return@withContext Result.success()
        // Upload pending reports first, then the history rows that belong to them.
        repeat(10) {
            val batch = app.feedback.pendingUploads()
            // An empty batch only ends this pass; the next of the ten passes queries again.
            if (batch.isEmpty()) return@repeat
            for (r in batch) {
                if (!app.settings.feedbackUpload) return@withContext Result.success()
                if (FeedbackUploader.send(app, r) == FeedbackUploader.Outcome.RETRY) return@withContext Result.retry()
            }
        }
        repeat(10) {
            val historyBatch = app.feedback.pendingHistory()
            // An empty history batch ends the whole run as success.
            if (historyBatch.isEmpty()) return@withContext Result.success()
            for (row in historyBatch) {
                if (!app.settings.feedbackUpload) return@withContext Result.success()
                // A report still awaiting upload has no server id to link to, so the job retries
                // later.
                if (row.reportUpload == "pending") return@withContext Result.retry()
                if (row.reportUpload == "sent" && row.remoteId != null && row.remoteId >= 1L) {
                    when (FeedbackUploader.sendHistory(app, row.remoteId, row.item)) {
                        FeedbackUploader.Outcome.RETRY -> return@withContext Result.retry()
                        // LATER ends the run as success, not retry; any rows not yet processed
                        // stay queued.
                        FeedbackUploader.Outcome.LATER -> return@withContext Result.success()
                        else -> {}
                    }
                } else {
                    // Rows whose report is not "sent", or whose remote id is missing or below 1,
                    // are marked skipped.
                    app.feedback.markHistory(row.item.id, "skipped")
                }
            }
        }
        // Reached only when all ten history passes found rows.
        Result.success()
    }

    companion object {
        private const val NAME = "sylatro-feedback-upload"

        fun enqueue(ctx: Context) {
            if (!FeedbackUploader.configured) return
            val request = OneTimeWorkRequest.Builder(FeedbackUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            runCatching {
                // APPEND_OR_REPLACE queues behind an existing job of this name, or replaces a
                // chain that failed or was cancelled; any exception here is discarded.
                WorkManager.getInstance(ctx)
                    .enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
            }
        }
    }
}
