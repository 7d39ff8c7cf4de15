package cc.sylatro.app.alerts

import java.time.ZoneId

/**
 * The send loop: queues agent calls and sends the batches that are due.
 */
class AlertDispatcher(
    private val outbox: AlertOutbox,
    private val sender: AlertSender,
    private val frequency: () -> AlertFrequency,
    private val confirmed: () -> Boolean,
    /** Called when the sender reports the recipient as gone. */
    private val onGone: () -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
    /** How the owner is named in the message — see AlertComposer. */
    private val phone: () -> String = { "your phone" },
) {
    sealed class Outcome {
        /** Nothing to do; check again at [at]. */
        data class Idle(val at: Long?) : Outcome()
        /** The send should be retried. */
        object Retry : Outcome()
    }

    /** Queue one API call. Returns false (and stores nothing) when alerting is
     *  off. */
    fun record(e: AlertEvent): Boolean {
        if (frequency() == AlertFrequency.NONE) return false
        outbox.add(e)
        return true
    }

    fun nextCheck(): Long? =
        AlertPlanner.nextCheck(frequency(), outbox.pending(), outbox.lastSentAt, clock(), zone())

    // Calls on one instance run one at a time, so two run() calls cannot send the same pending
    // batch twice.
    @Synchronized
    fun run(): Outcome {
        val freq = frequency()
        if (freq == AlertFrequency.NONE) {
            // Turning alerts off discards everything already queued.
            outbox.clear()
            return Outcome.Idle(null)
        }
        // Unconfirmed: events stay queued and no next check is scheduled.
        if (!confirmed()) return Outcome.Idle(null)

        val now = clock()
        val zone = zone()
        val pending = outbox.pending()
        val due = AlertPlanner.due(freq, pending, outbox.lastSentAt, now, zone)
            ?: return Outcome.Idle(AlertPlanner.nextCheck(freq, pending, outbox.lastSentAt, now, zone))

        return when (sender.send(AlertComposer.compose(freq, due, zone, phone()))) {
            AlertSender.Result.SENT, AlertSender.Result.REJECTED -> {
                // Rejected events are dropped from the outbox as well.
                val sentIds = due.events.map { it.id }
                outbox.remove(sentIds)
                // The send time is the clock reading taken before sending, and the next batch is
                // paced from it.
                outbox.lastSentAt = now
                Outcome.Idle(AlertPlanner.nextCheck(freq, outbox.pending(), now, now, zone))
            }
            // The outbox and lastSentAt are left unchanged, so the same batch is due again.
            // A send that got no answer at all is retried the same way.
            AlertSender.Result.RETRY, AlertSender.Result.FAILED -> Outcome.Retry
            AlertSender.Result.GONE -> {
                // Leave the events queued.
                onGone()
                Outcome.Idle(null)
            }
        }
    }
}
