/*
 * Checks an email address from the request body and refuses to change it once the owner has
 * verified one. It then asks the alert relay, on the IO dispatcher, to send a confirmation. Each
 * subscribe outcome becomes either a JSON reply built from the module's owner-email state or an
 * `ErrorCatalog` error.
 */
package cc.sylatro.app.capability

import android.util.Patterns
import cc.sylatro.app.alerts.AlertRelay
import cc.sylatro.app.alerts.EmailGate
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Submits the device's alert address to the confirmation relay. Once the owner has verified an address, changing it from the
 * API answers conflict.
 */
internal suspend fun emailReply(server: ApiServer, module: StatusModule, req: Req): Reply {
    val email = req.body.optString("email", "").trim().lowercase()
    if (email.isEmpty() || email.length > 254 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        throw ErrorCatalog.error("invalid_parameter",
            "email must be an email address, e.g. owner@example.com.")
    }
    // This gate is checked before any relay call, so a verified device never triggers a new
    // confirmation request.
    if (server.app.alerts.gate().status == EmailGate.Status.VERIFIED) {
        throw ErrorCatalog.error("conflict",
            "The owner already verified an email address. Only the owner can change it, on the phone in Settings › Email alerts.")
    }
    val result = withContext(Dispatchers.IO) { server.app.alerts.subscribe(email, req.agentName) }
    return when (result) {
        // PENDING and CONFIRMED return the same owner-email JSON and differ only in the `next`
        // text. Only PENDING tells the owner an email is coming, and it shows the address masked.
        AlertRelay.Subscribe.PENDING, AlertRelay.Subscribe.CONFIRMED -> Reply.Json(module.ownerEmailJson()
            .put("next", if (result == AlertRelay.Subscribe.CONFIRMED)
                "This device already verified that address. No email was sent; nothing to do."
            else
                "Tell the owner: an email from fieldlink.example is on its way to ${EmailGate.mask(email)}. " +
                    "Tap the link in it and press Confirm (check spam). The link works for 30 days."))
        AlertRelay.Subscribe.BAD_EMAIL -> throw ErrorCatalog.error("invalid_parameter",
            "fieldlink.example didn't accept that address. Check it with the owner.")
        // The fixed `retry_after_s` of 300 matches the five-minute minimum spacing stated in the
        // message.
        AlertRelay.Subscribe.RATE_LIMITED -> throw ErrorCatalog.error("rate_limited",
            "Confirmation-email requests are rate limited (seven per address per 24 hours, five per network per hour, and at least five minutes apart). No new email was sent.",
            mapOf("retry_after_s" to 300))
        AlertRelay.Subscribe.FAILED -> throw ErrorCatalog.error("upstream_failed",
            "fieldlink.example couldn't send the confirmation email. Retry in a few minutes.",
            mapOf("service" to "fieldlink.example"))
    }
}
