package cc.sylatro.app.alerts

/** An action recorded in the outbox. [ts] is epoch ms. */
data class AlertEvent(
    val id: Long = 0,
    val ts: Long,
    val agentId: String,
    val agent: String,
    val method: String,
    val endpoint: String,
    val http: Int,
    val message: String)
