/*
 * Holds the fixed table of API error codes, each with its HTTP status, meaning and advice for the
 * calling agent, and builds ApiError values from that table. Status lookups go through a map built
 * once from the list, so the list's order does not affect them. Asking for a code that is not in
 * the list fails with an exception instead of yielding a status, both when reading the status and
 * when building an error.
 */
package cc.sylatro.app.api

object ErrorCatalog {
    /**
     * http is the status sent back, code is the string that identifies the error, and meaning and
     * agentShould are human-readable text. built defaults to true, and only screen_denied and
     * phone_unreachable set it to false.
     */
    data class Entry(val http: Int, val code: String, val meaning: String, val agentShould: String, val built: Boolean = true)

    /**
     * Statuses repeat across codes, with twelve entries using 403, so only the code tells errors
     * apart. The list is not sorted by status: notifications_required, a 403, comes after the 429
     * entries. Backticked names in meaning point the agent to fields such as setting or
     * retry_after_s.
     */
    val all: List<Entry> = listOf(
        Entry(400, "bad_request", "Malformed HTTP or JSON", "Fix the request"),
        Entry(401, "unauthorized", "Key missing or wrong; `reason` = `key_rotated` or `agent_removed` when Sylatro knows", "Stop; tell the owner the key needs replacing"),
        Entry(403, "forbidden_source", "Caller is not on the tailnet", "Check Tailscale"),
        Entry(403, "capability_disabled", "Master switch off", "Tell the owner which switch (`setting` field)"),
        Entry(403, "permission_denied", "Android permission not granted (`permission` field)", "Tell the owner; More > Hardware access fixes it"),
        Entry(403, "access_needed", "Android special access off (`setting` field)", "Tell the owner; Sylatro also notifies them"),
        Entry(403, "pairing_closed", "No pairing window open", "Ask the owner to open one"),
        Entry(403, "screen_denied", "The owner denied screen access", "Don't ask again soon", built = false),
        Entry(403, "consent_expired", "No active screen-sharing grant", "Ask for a new owner-approved grant"),
        Entry(403, "setting_locked",
            "Agents can't change this setting (`key`, `reason`: gate, disconnects, " +
                "owner_only, android or status)",
            "Ask the owner to change it on the phone"),
        Entry(403, "email_required",
            "The first 24 hours are over and the owner hasn't verified an email " +
                "(`state`: none or pending)",
            "Send the owner's address with POST /v1/owner/email, then ask them to tap " +
                "the link in the email"),
        Entry(403, "agent_not_allowed", "This agent lacks a capability grant", "Ask the owner to change agent permissions"),
        Entry(404, "not_found", "Unknown endpoint or id", "Fix the request"),
        Entry(404, "photo_not_found", "Gallery item gone or outside access", "Refresh the list"),
        Entry(409, "sensor_busy", "Sensor in use or capture running", "Retry once after a few seconds"),
        Entry(409, "device_locked", "Needs the phone unlocked", "Ask the owner to unlock"),
        Entry(413, "payload_too_large", "Over 12 MB base64 (40 MB raw)", "Ask for a smaller size (`photo_id` given)"),
        Entry(422, "invalid_parameter", "Bad value", "Fix; never retry unchanged"),
        Entry(422, "not_supported", "Android doesn't allow this (for example Wi-Fi toggle)", "Don't retry"),
        Entry(429, "rate_limited", "Over a limit (`retry_after_s`)", "Wait"),
        Entry(429, "too_many_open", "Too many open questions/notices", "Wait for answers or cancel some"),
        Entry(403, "notifications_required", "Sylatro's notifications are off, so captures are refused (PRD-05)", "Tell the owner to turn notifications on"),
        Entry(403, "forbidden", "Not allowed for this agent (`reason`, for example `fixer_mode_off` or `super_powers_off`: the owner hasn't given you Sylatro Fixer Mode or Agent Super Powers; `agent_paused`: the owner paused you)", "Don't retry; for `agent_paused`, wait until the owner resumes you"),
        Entry(409, "in_progress", "Same `Idempotency-Key` still running", "Wait, then retry with the same key"),
        Entry(409, "conflict", "The interaction isn't in a state for this (for example a text panel that's closed or finished)", "Read it with GET /v1/interactions/{id}; start a new one if needed"),
        Entry(409, "idempotency_expired",
            "Same `Idempotency-Key` already done, but its media result is no longer " +
                "replayed (15 min, API-13)",
            "Don't repeat; use a new key only if you really want a new capture"),
        Entry(429, "quota_exceeded", "Daily data, file storage or relay job quota used up (`limit`)", "Remove old transfers or wait for retention"),
        Entry(429, "too_many_waits", "Too many open `wait` requests (SEC-08a)", "Close some waits"),
        Entry(502, "upstream_failed", "A service Sylatro asks on your behalf (MET Norway for weather) failed and nothing was cached (`service`, `upstream_status` or `reason`)", "Retry in a few minutes"),
        Entry(502, "callback_failed", "Your callback URL didn't accept the test event (`http_status` or `reason` field)", "Check the receiver; the owner sees the host in Activity"),
        Entry(500, "internal_error", "Sylatro bug", "Report directly to Sylatro servers: https://vendor.example/learn/bugs.md"),
        Entry(503, "service_start_blocked", "Android hasn't given the service this sensor", "Ask the owner to open Sylatro once"),
        Entry(503, "owner_email_unreachable", "The owner's email could not be set because the relay did not answer", "Retry in a moment"),
        Entry(503, "team_unavailable", "The Sylatro team backend can't be reached", "Retry later, or register at the backend directly"),
        Entry(504, "capture_timeout", "Sensor didn't answer in time", "Retry once"),
        Entry(504, "phone_unreachable", "(Relay) phone didn't pick up the job", "Retry later", built = false),
    )

    /**
     * associateBy keeps the last entry when codes repeat. The codes in the list are all distinct,
     * so each one maps to its own entry.
     */
    private val byCode = all.associateBy { it.code }

    /**
     * The one-argument error call resolves to Kotlin's standard error, because the member error
     * also needs a message, so an unknown code throws IllegalStateException. For example,
     * http("rate_limited") returns 429.
     */
    fun http(code: String): Int = byCode[code]?.http ?: error("Unknown error code $code")

    // Returnerar ett API-fel med HTTP-status enligt katalogen.
    fun error(code: String, message: String, extra: Map<String, Any?> = emptyMap()): ApiError = ApiError(http(code), code, message, extra)
}
