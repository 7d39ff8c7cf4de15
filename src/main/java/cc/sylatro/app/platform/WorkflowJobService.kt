/*
 * Runs the workflows tick on an IO coroutine for each job the system starts, keeping the job open
 * until that coroutine ends. Outstanding ticks are cancelled when the system stops the job or
 * destroys the service.
 */
package cc.sylatro.app.platform

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import cc.sylatro.app.BridgeApp
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Runs one WorkflowEngine tick per scheduled job and always reports the job finished,
 * without asking for a reschedule.
 */
class WorkflowJobService : JobService() {
    /**
     * SupervisorJob keeps one failed tick from cancelling the scope, so later jobs can still
     * launch; the handler only logs the failure.
     */
    private val jobs = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, e -> Log.e("WorkflowJobService", "Workflow tick failed", e) }
    )

    override fun onStartJob(params: JobParameters): Boolean {
        jobs.launch {
            try {
                (application as BridgeApp).platform.workflows.tick()
            } finally {
                // The finally block runs on success, exception or cancellation, so the scheduler
                // is always told the job ended.
                jobFinished(params, false)
            }
        }
        // True means work continues after this returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        jobs.coroutineContext.cancelChildren()
        // False asks the scheduler not to retry the stopped job.
        return false
    }

    override fun onDestroy() {
        jobs.cancel()
        super.onDestroy()
    }
}
