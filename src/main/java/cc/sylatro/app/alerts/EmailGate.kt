/*
 * Decides, from timestamps and settings values passed in, whether agent calls are verified, in a
 * 24-hour grace window, or required to supply a verified address. It also supplies the exempt
 * capability list, the error text for a blocked call and a masked form of the address for display.
 */
package cc.sylatro.app.alerts

/**
 * Pure onboarding gate: a 24-hour grace period after first use, after
 * which agent calls need a verified owner email address.
 *
 * This object is IO-free and therefore unit-testable without Android.
 */
object EmailGate {
  enum class Status { VERIFIED, GRACE, REQUIRED }

  const val REMINDER_DELAY_MS = 60 * 60 * 1000L
  const val GRACE_MS = 24 * 60 * 60 * 1000L

  data class View(
    val status: Status,
    val state: String,
    val graceEndsAt: Long?,
    val remainingMs: Long,
    val hasEmail: Boolean,
  ) {
    val blocked: Boolean get() = status == Status.REQUIRED
    /**
     * The reminder shows once the grace clock has run at least an hour (23 hours or less
     * remaining) with no address on file. It still shows after grace ends, since remainingMs is
     * then 0, and never before the clock starts.
     */
    val showReminder: Boolean get() =
      status != Status.VERIFIED && !hasEmail &&
        graceEndsAt != null && remainingMs <= GRACE_MS - REMINDER_DELAY_MS
  }

  /**
   * Verified when the owner's address is verified or confirmed; otherwise
   * in grace until 24 hours after the grace start, then required. Without
   * an address the state counts as none.
   */
  fun evaluate(
    now: Long,
    graceStartedAt: Long,
    verified: Boolean,
    alertState: String,
    hasEmail: Boolean,
  ): View {
    val relay = if (hasEmail) alertState else Alerts.STATE_NONE
    // Example: a grace start of 1_000 gives ends = 86_401_000. At now = 50_000_000 the view is
    // GRACE with 36_401_000 ms left, and from 86_401_000 on it is REQUIRED. A zero start gives
    // GRACE with a full day left.
    val ends = graceStartedAt.takeIf { it > 0L }?.plus(GRACE_MS)
    val fresh = verified || relay == Alerts.STATE_CONFIRMED
    return when {
      fresh -> View(Status.VERIFIED, relay, ends, 0L, hasEmail)
      ends == null -> View(Status.GRACE, relay, null, GRACE_MS, hasEmail)
      now < ends -> View(Status.GRACE, relay, ends, ends - now, hasEmail)
      else -> View(Status.REQUIRED, relay, ends, 0L, hasEmail)
    }
  }

  // Capabilities and tools that stay usable while the gate is closed.
  val EXEMPT_CAPABILITIES = setOf("status", "feedback")
  val EXEMPT_TOOLS = setOf(
    "capabilities", "events", "operation.get",
    "feedback.create",
  )

  fun exempt(capability: String): Boolean = capability in EXEMPT_CAPABILITIES

  fun message(v: View): String =
    if (v.state == Alerts.STATE_PENDING)
      "Sylatro's first 24 hours are over and the owner hasn't confirmed their email yet. " +
        "Ask them to tap the link in the email from mailrelay.example (check spam), " +
        "or send a new one with POST /v1/owner/email."
    else
      "Sylatro's first 24 hours are over and the owner hasn't verified an email address. " +
        "Ask them for it in your chat (cards are paused too), send it with POST " +
        "/v1/owner/email {\"email\":\"...\"}, then ask them to tap the link in the email " +
        "from mailrelay.example. The owner can also add it on the phone (Home or Settings › Email alerts)."

  fun mask(email: String?): String? {
    if (email.isNullOrBlank()) return null
    val at = email.indexOf('@')
    if (at <= 0) return "***"
    return "${email.first()}***${email.substring(at)}"
  }
}
