/*
 * Decides when a stored address still needs a relay check and maps the relay's raw state string to
 * AlertRelay.State.
 */
package cc.sylatro.app.alerts

/** Pure branches of relay verification, isolated for unit tests. */
object EmailVerificationRules {
  fun shouldRefresh(email: String?, state: String): Boolean =
    !email.isNullOrBlank() && state != Alerts.STATE_CONFIRMED

  fun state(raw: String, email: String?, expectedEmail: String?): AlertRelay.State? =
    if (raw == Alerts.STATE_NONE) {
      AlertRelay.State.NONE
    } else if (expectedEmail == null || expectedEmail.equals(email, ignoreCase = true)) {
      when (raw) {
        Alerts.STATE_CONFIRMED -> AlertRelay.State.CONFIRMED
        Alerts.STATE_PENDING -> AlertRelay.State.PENDING
        else -> AlertRelay.State.UNKNOWN
      }
    } else {
      AlertRelay.State.UNKNOWN
    }
}
