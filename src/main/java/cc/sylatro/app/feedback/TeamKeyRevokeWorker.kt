package cc.sylatro.app.feedback

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import cc.sylatro.app.BridgeApp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Revokes a per-installation team key on the bridge, durably: a transient failure
 *  retries with backoff instead of leaving the server-side record behind. */
class TeamKeyRevokeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as BridgeApp
        // Without an agent id there is nothing to revoke, and retrying would not supply one.
        val agentId = inputData.getString(AGENT) ?: return@withContext Result.success()
        // A key is cached again for this agent — don't revoke it.
        if (TeamKeys.cached(app, agentId) != null) return@withContext Result.success()
        // runAttemptCount starts at 0, so at most 21 revokes are tried. Giving up returns success
        // so the work stops.
        if (runAttemptCount > 20) return@withContext Result.success() // give up
        // Only RETRY reschedules with the exponential backoff. Any other outcome ends the work.
        when (TeamKeys.revoke(app, agentId)) {
            TeamKeys.Outcome.RETRY -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        private const val AGENT = "phone_agent_id"

        /** Fire-and-forget: schedule a durable revoke for one agent. No-op when the
         *  feedback uploader isn't configured. */
        fun enqueue(ctx: Context, agentId: String) {
            if (!FeedbackUploader.configured) return
            val data = Data.Builder().putString(AGENT, agentId).build()
            val req = OneTimeWorkRequest.Builder(TeamKeyRevokeWorker::class.java)
                .setInputData(data)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // runCatching: enqueueing must never throw at a call site.
            runCatching {
                // There is one unique name per agent with REPLACE, so a second enqueue for the
                // same agent cancels the pending one and restarts the attempt count.
                WorkManager.getInstance(ctx).enqueueUniqueWork(
                    "sylatro-team-key-revoke-$agentId", ExistingWorkPolicy.REPLACE, req)
            }
        }
    }
}
