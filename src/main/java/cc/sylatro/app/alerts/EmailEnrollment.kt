/*
 * Normalizes the owner's address (trimmed, lowercased, at most 254 characters, matching Android's
 * email pattern), stores it, and sends it through the injected function. A send that throws
 * becomes FAILED, and so does a result for an address that was replaced during the request.
 */
package cc.sylatro.app.alerts

import android.util.Patterns
import cc.sylatro.app.core.Settings

/**
 * Validates and stores the owner's alert address, then asks the relay
 * to subscribe it.
 */
class EmailEnrollment(
  private val settings: Settings,
  private val send: (String) -> AlertRelay.Subscribe,
) {
  fun subscribe(address: String): AlertRelay.Subscribe {
    val email = address.trim().lowercase()
    val shaped = email.length <= 254 && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    if (!shaped) return AlertRelay.Subscribe.BAD_EMAIL

    // A changed address starts unconfirmed.
    if (settings.alertEmail != email) settings.alertState = "none"
    settings.alertEmail = email

    val result = runCatching { send(email) }.getOrDefault(AlertRelay.Subscribe.FAILED)
    // The address changed while the request was in flight.
    if (settings.alertEmail != email) return AlertRelay.Subscribe.FAILED
    // Preserve a newer confirmation that landed during the request.
    if (result == AlertRelay.Subscribe.PENDING && settings.alertState != "confirmed")
      // Only PENDING is written here; a CONFIRMED result leaves the state for the caller to set.
      settings.alertState = "pending"
    return result
  }
}
