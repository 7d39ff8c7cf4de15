package cc.sylatro.app.alerts

/** The rendered message for a batch of actions. */
data class AlertMessage(
    val subject: String,
    val text: String,
    // Stable id for the batch.
    val idempotency: String)
