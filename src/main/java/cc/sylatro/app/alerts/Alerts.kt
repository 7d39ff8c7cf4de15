/*
 * Turns audit requests into queued email alerts, blocks agent calls once the grace period ends
 * without a verified owner address, and keeps WorkManager jobs in step with the alert settings.
 * onLog feeds events to the dispatcher and may schedule the one-time WORK job. That job and the
 * 15-minute PERIODIC job both call runOnce, which refreshes verification with the relay before
 * dispatching. Address, state, frequency and grace times live in app.settings, and most methods
 * read and write them; queued and lastRefresh are in-memory flags shared across threads.
 */
package cc.sylatro.app.alerts

import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.log.LogEntry
import java.util.concurrent.TimeUnit

/**
 * Owns the email-alert flow. Lives on BridgeApp.
 *   onLog(...)      - queues an alert for every attributed audit request.
 *   dispatcher.run  - runs from the WorkManager pass (runOnce).
 *   subscribe()     - owner-facing enrollment of the alert address.
 */
class Alerts(private val app: BridgeApp) {

  val store = AlertStore(app)
  val relay = AlertRelay(app)
  val dispatcher = AlertDispatcher(
    outbox = store,
    sender = relay,
    // Single source of truth for the cadence: ONLY the persisted setting.
    frequency = { AlertFrequency.of(app.settings.alertFrequency) },
    // Dispatch waits until the relay has confirmed the address.
    confirmed = { app.settings.alertState == "confirmed" },
    // The relay no longer has the address: drop the cached state too.
    onGone = {
      app.settings.alertState = "none"
      app.log.system(
        "audit",
        "setting",
        "Email alerts stopped: mailrelay.example says the address is unsubscribed or unconfirmed",
      )
    },
    // Device model, falling back to a generic name.
    phone = { Build.MODEL?.takeIf { it.isNotBlank() } ?: "your phone" },
  )

  /**
   * Audit append hook. Every attributed request is enqueued purely
   * as data; the dispatcher decides later, on the worker thread.
   */
  fun onLog(e: LogEntry) {
    if (e.channel != "audit" || e.kind != "request" || e.agentId == null) return
    // A missing method, endpoint or HTTP code becomes "", "" or 0, and the agent name falls back
    // to the id. When record returns true and nothing is queued, a job is scheduled at nextCheck
    // with KEEP. A null nextCheck schedules nothing.
    val event = AlertEvent(
      ts = e.ts, agentId = e.agentId, agent = e.agent ?: e.agentId,
      method = e.method ?: "", endpoint = e.endpoint ?: "", http = e.http ?: 0,
      message = e.message,
    )
    // Schedule one check at the dispatcher's next due time, unless a
    // firing is already queued.
    if (dispatcher.record(event) && !queued) dispatcher.nextCheck()?.let { schedule(it, false) }
  }

  /**
   * This is not read-only: a confirmed address with no verification time gets now as its time, so
   * later evaluations receive verified = true.
   */
  fun gate(now: Long = System.currentTimeMillis()): EmailGate.View {
    // Record a verification time for a confirmed address that lacks one.
    if (app.settings.emailVerifiedAt <= 0L &&
      app.settings.alertState == "confirmed" &&
      app.settings.alertEmail != null
    )
      app.settings.emailVerifiedAt = now
    return EmailGate.evaluate(
      now = now,
      graceStartedAt = app.settings.emailGraceStartedAt,
      verified = app.settings.emailVerifiedAt > 0L,
      alertState = app.settings.alertState,
      hasEmail = app.settings.alertEmail != null,
    )
  }

  /**
   * Starts the grace period on first use and, once the gate is closed,
   * throws email_required unless the call is exempt.
   */
  @Throws(ApiError::class)
  fun checkAgentCall(exempt: Boolean) {
    // Every call, exempt or not, starts the grace clock if it has not started yet, and it is not
    // restarted here once set.
    if (app.settings.emailGraceStartedAt <= 0L)
      app.settings.emailGraceStartedAt = System.currentTimeMillis()
    val view = gate()
    if (!view.blocked) return
    // The background check may confirm the address for later calls. This call's view was taken
    // before that check, so a non-exempt call still throws.
    if (view.hasEmail) refreshVerificationSoon()
    if (!exempt) {
      throw ErrorCatalog.error(
        "email_required",
        EmailGate.message(view),
        mapOf(
          "state" to view.state,
          "fix" to "POST /v1/owner/email",
          "status" to "GET /v1/owner/email",
        ),
      )
    }
  }

  /** Refreshes the verification state in the background, at most once a minute. */
  fun refreshVerificationSoon() {
    val now = System.currentTimeMillis()
    // The timestamp is set before the thread starts, so a failed or slow check still holds off
    // further attempts for 60 seconds. The caller never waits on the relay, and runCatching
    // discards any exception from the check.
    if (now - lastRefresh < 60_000L) return
    lastRefresh = now
    Thread({ runCatching { refreshVerification() } }, "sylatro-email-check").start()
  }

  @Volatile
  private var lastRefresh = 0L

  /**
   * This is true from schedule until the next runOnce starts. While it is true, onLog schedules
   * nothing and leaves new events to the pending job.
   */
  @Volatile
  private var queued = false

  fun refreshVerification(): String {
    val email = app.settings.alertEmail
    if (!EmailVerificationRules.shouldRefresh(email, app.settings.alertState)) {
      // Nothing to check: no address, or it is already confirmed.
      return app.settings.alertState
    }
    val state = relay.status(email)
    // Preserve a newer address the owner chose while this request was
    // in flight.
    if (app.settings.alertEmail != email) return app.settings.alertState
    // UNKNOWN, and any other answer, leaves the stored state as it was.
    when (state) {
      AlertRelay.State.CONFIRMED -> markConfirmed()
      AlertRelay.State.NONE -> app.settings.alertState = "none"
      AlertRelay.State.PENDING -> app.settings.alertState = "pending"
      else -> Unit
    }
    return app.settings.alertState
  }

  /**
   * Latches the confirmed state and records when it was verified. The
   * first time, alerts start as a daily summary unless the owner has
   * already chosen a frequency.
   */
  fun markConfirmed() {
    // The time is filled in before the latch check, so an already confirmed state that lacks one
    // still gets it. The log lines, default frequency and reschedule below run only on the
    // transition into confirmed.
    if (app.settings.emailVerifiedAt <= 0L)
      app.settings.emailVerifiedAt = System.currentTimeMillis()
    if (app.settings.alertState == "confirmed") return // already latched
    app.settings.alertState = "confirmed"
    app.log.system(
      "audit", "setting", "The owner's email address is verified",
    )
    if (!app.settings.alertFrequencyChosen) {
      app.settings.alertFrequency = AlertFrequency.DAILY.id
      app.log.system(
        "audit", "setting",
        "Email alerts start as a daily summary (change in Settings › Email alerts)",
      )
    }
    // Reschedule alert work; scheduling failures are ignored.
    runCatching { poke() }
  }

  /** Enrolls the owner's address with the relay and records the outcome. */
  fun subscribe(email: String, label: String): AlertRelay.Subscribe {
    val result = EmailEnrollment(app.settings, relay::subscribe).subscribe(email)
    val stored = app.settings.alertEmail
    val enrolled = email.trim().lowercase()
    // If the stored address differs from the normalized form just enrolled, another enrollment
    // replaced it while this one was in flight, so the result is reported as FAILED. BAD_EMAIL
    // skips this check because a rejected address is never stored.
    if (result != AlertRelay.Subscribe.BAD_EMAIL && stored != enrolled) return AlertRelay.Subscribe.FAILED
    if (result == AlertRelay.Subscribe.CONFIRMED) markConfirmed()
    if (result == AlertRelay.Subscribe.PENDING)
      app.log.system(
        "audit", "setting", "$label set the owner's email address (waiting for confirmation)",
      )
    // Reschedule unless the address was rejected.
    if (result != AlertRelay.Subscribe.BAD_EMAIL) runCatching { poke() }
    return result
  }

  /**
   * The owner-email state for `POST /v1/owner/email`: [status] is the gate's status in lowercase
   * (verified, grace, required); [callbackUrl] is the mail relay that answered for the address,
   * null when no answer from it is known.
   */
  data class Current(val status: String, val callbackUrl: String?)

  /** The current owner-email state, without asking the relay. */
  fun current(): Current = Current(gate().status.name.lowercase(), null)

  /**
   * Asks the relay whether the owner has confirmed the address from the notice mail and records
   * its answer; null when there is no address or the relay gave no usable answer.
   */
  fun verifyFromNotice(): Current? {
    val email = app.settings.alertEmail ?: return null
    if (EmailVerificationRules.shouldRefresh(email, app.settings.alertState)) {
      val state = relay.status(email)
      // A newer address chosen meanwhile, or no answer, leaves the state as it was.
      if (state == AlertRelay.State.UNKNOWN || app.settings.alertEmail != email) return null
      if (state == AlertRelay.State.CONFIRMED) markConfirmed()
      else app.settings.alertState = if (state == AlertRelay.State.NONE) STATE_NONE else STATE_PENDING
    }
    return Current(gate().status.name.lowercase(), AlertRelay.BASE)
  }

  /**
   * Brings the WorkManager schedule in line with the current settings.
   * Never talks to the relay itself.
   */
  fun poke() {
    val work = WorkManager.getInstance(app)
    if (
      EmailVerificationRules.shouldRefresh(app.settings.alertEmail, app.settings.alertState) &&
        AlertFrequency.of(app.settings.alertFrequency) == AlertFrequency.NONE
    ) {
      work.cancelUniqueWork(WORK)
      queued = false
      // Alerts are off: drop queued ones, but keep the periodic worker
      // so verification checks continue.
      store.clear()
      work.enqueueUniquePeriodicWork(
        PERIODIC,
        ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<AlertWorker>(15, TimeUnit.MINUTES)
          .setConstraints(network())
          .build(),
      )
      return
    }
    // This branch is reached with alerts off only when there is no address or it is already
    // confirmed, so neither job has work left.
    if (AlertFrequency.of(app.settings.alertFrequency) == AlertFrequency.NONE) {
      work.cancelUniqueWork(PERIODIC)
      work.cancelUniqueWork(WORK)
      queued = false
      // Immediate cleanup keeps the local queue aligned with the
      // local setting.
      store.clear()
      return
    }
    // With alerts on, KEEP leaves an existing periodic job untouched, while the one-time job is
    // replaced by one due now, so a pass follows every settings change.
    work.enqueueUniquePeriodicWork(
      PERIODIC,
      ExistingPeriodicWorkPolicy.KEEP,
      PeriodicWorkRequestBuilder<AlertWorker>(15, TimeUnit.MINUTES)
        .setConstraints(network()).build(),
    )
    schedule(System.currentTimeMillis(), replace = true)
  }

  private fun network() =
    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

  private fun schedule(at: Long, replace: Boolean) {
    // A time already past gives a delay of 0, and one 90_000 ms ahead gives a 90-second delay.
    // Failed runs retry after 1 minute, then at doubling intervals. With replace false, KEEP keeps
    // any unfinished WORK job and drops this request.
    queued = true
    val delay = (at - System.currentTimeMillis()).coerceAtLeast(0L)
    val request = OneTimeWorkRequestBuilder<AlertWorker>()
      .setInitialDelay(delay, TimeUnit.MILLISECONDS)
      .setConstraints(network())
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
      .build()
    WorkManager.getInstance(app).enqueueUniqueWork(
      WORK, if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request,
    )
  }

  /** One dispatch pass. */
  internal fun runOnce(): AlertDispatcher.Outcome {
    // queued is cleared first so that events recorded during this pass can schedule a fresh job.
    queued = false
    if (EmailVerificationRules.shouldRefresh(app.settings.alertEmail, app.settings.alertState))
      refreshVerification()
    // With alerts off, the periodic job is kept only for verification checks. Once the refresh
    // leaves nothing to check, it is cancelled, and the dispatcher still runs this time.
    if (
      !EmailVerificationRules.shouldRefresh(app.settings.alertEmail, app.settings.alertState) &&
        AlertFrequency.of(app.settings.alertFrequency) == AlertFrequency.NONE
    )
      WorkManager.getInstance(app).cancelUniqueWork(PERIODIC)
    return dispatcher.run()
  }

  companion object {
    /**
     * WorkManager matches existing jobs by these names, so renaming them would leave jobs enqueued
     * under the old names.
     */
    const val WORK = "sylatro-email-alerts"
    const val PERIODIC = "sylatro-email-alerts-periodic"

    const val STATE_NONE = "none"
    const val STATE_PENDING = "pending"
    const val STATE_CONFIRMED = "confirmed"

  }
}
