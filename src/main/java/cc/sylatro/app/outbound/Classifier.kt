/*
 * Maps an outbound request's host, path and method to a Rule that names the service, a readable
 * purpose and the privacy categories sent. Host tests run in a fixed order: team backend, weather,
 * website, relay, update hosts, model host, Sentry, Google. The first match wins, so a host in
 * both the team and relay sets is treated as team. For team, website and relay hosts, a second
 * first-match chain on the path picks the rule. The host sets are public volatile vars that can be
 * replaced at runtime, and the relay set is computed anew on each call.
 */
package cc.sylatro.app.outbound

/**
 * Host-based classification. Unknown hosts fall back to a generic
 * "Outbound call" rule with no categories.
 */
object Classifier {
    /**
     * One classification result; categories holds values from Categories, and an empty list means
     * no category is declared.
     */
    data class Rule(
        val service: String,
        val purpose: String,
        val categories: List<String>,
    )

    /** The team backend hosts. */
    @Volatile
    var teamHosts: Set<String> = setOf("team-backend.example")
    // Relay hosts are resolved lazily on each classification; a failing
    // lookup counts as no relay hosts.
    @Volatile var relayHosts: () -> Set<String> = { emptySet() }
    /**
     * Empty by default, so no host takes the update branch until this is set.
     */
    @Volatile var updateHosts: Set<String> = emptySet()

    /**
     * Host and path are compared case-sensitively as given; only the method is normalised.
     */
    fun classify(host: String, path: String, method: String): Rule {
        // The method matters only for the report upload, so GET /v1/reports falls through to the
        // generic team rule.
        val m = method.uppercase()
        return when {
            // Any host starting with team-backend. counts as a team host even when it is missing
            // from teamHosts.
            host in teamHosts || host.startsWith("team-backend.") -> when {
                // Exact match, so /v1/clef/ with a trailing slash falls through to the generic
                // team rule.
                path == "/v1/clef" -> Rule(
                    "Cloudflare Clef (via Sylatro team backend)",
                    "Clef decision: the state and questions, sent to Clef-omni on Workers AI",
                    listOf(
                        Categories.AGENT_STATE,
                        Categories.QUESTIONS,
                        Categories.INSTALL_ID,
                        Categories.APP_VERSION,
                    )
                )

                path == "/v1/jev" -> Rule(
                    "TypeSafe Jev (via Sylatro team backend)",
                    "Jev decision: the agent's state and questions, forwarded to TypeSafe",
                    listOf(
                        Categories.AGENT_STATE,
                        Categories.QUESTIONS,
                        Categories.INSTALL_ID,
                        Categories.APP_VERSION,
                    )
                )

                // The remote-view surface.
                path == "/v1/watch/events" -> Rule(
                    "Sylatro remote view",
                    "Remote view (site.example/watch): one short line per agent action (time, agent, part of the phone, status) and which parts are on; never content",
                    listOf(Categories.LOG_ENTRIES, Categories.AGENT_INFO,
                        Categories.INSTALL_ID, Categories.APP_VERSION)
                )
                // Link-code and unlink are exact paths, unlike the prefix tests used for reports,
                // keys and install.
                path == "/v1/watch/link-code" -> Rule(
                    "Sylatro remote view",
                    "Get a one-time code to link this phone to the owner's Google account",
                    listOf(Categories.INSTALL_ID, Categories.DEVICE_INFO)
                )
                path == "/v1/watch/unlink" -> Rule(
                    "Sylatro remote view",
                    "Turn remote view off: delete the link and everything stored for this phone",
                    listOf(Categories.INSTALL_ID)
                )
                // Needs both the exact path and POST; other methods on this path get the generic
                // team rule.
                path == "/v1/reports" && m == "POST" -> Rule(
                    "Sylatro team backend",
                    "Upload a bug report or feature request",
                    listOf(
                        Categories.REPORT_TEXT,
                        Categories.INSTALL_ID,
                        Categories.APP_VERSION,
                        Categories.DEVICE_INFO
                    )
                )

                // Prefix test, so /v1/reports/updates/history is caught here before the /history
                // test below.
                path.startsWith("/v1/reports/updates") -> Rule(
                    "Sylatro team backend", "Check for status changes on filed reports",
                    listOf(Categories.INSTALL_ID)
                )

                // Matches any other team path ending in /history, e.g. /v1/reports/42/history.
                path.endsWith("/history") -> Rule(
                    "Sylatro team backend", "Send a report's status history (verify loop)",
                    listOf(Categories.REPORT_STATUS, Categories.INSTALL_ID)
                )

                // Must stay ahead of the /v1/agent-keys prefix, which would otherwise also match
                // revoke paths.
                path.startsWith("/v1/agent-keys/revoke") -> Rule(
                    "Sylatro team backend", "Revoke an agent's team key",
                    listOf(Categories.AGENT_INFO, Categories.INSTALL_ID)
                )

                path.startsWith("/v1/agent-keys") -> Rule(
                    "Sylatro team backend", "Mint an agent's team key",
                    listOf(Categories.AGENT_INFO, Categories.INSTALL_ID)
                )

                // Must stay ahead of the /v1/install prefix, which would otherwise also match the
                // challenge path.
                path.startsWith("/v1/install/challenge") -> Rule(
                    "Sylatro team backend", "Ask for a one-time challenge before registering this install",
                    listOf(Categories.INSTALL_ID)
                )

                path.startsWith("/v1/install") -> Rule(
                    "Sylatro team backend", "Register this install's signing key (with its attestation)",
                    listOf(Categories.INSTALL_ID, Categories.PUBLIC_KEY, Categories.APP_VERSION)
                )

                else -> Rule(
                    "Sylatro team backend", "Team backend call", listOf(Categories.INSTALL_ID)
                )
            }

            // The weather call gets no categories even though its purpose mentions a location.
            host == "api.met.no" -> Rule(
                "MET Norway weather", "Weather forecast for a location", emptyList()
            )

            host == "site.example" || host == "www.site.example" -> when {
                // The /api/alerts/send test must come before the broader /api/alerts prefix.
                path.startsWith("/api/usage") -> Rule(
                    "Sylatro website", "Daily anonymous feature-use counts",
                    listOf(Categories.USAGE_COUNTS, Categories.APP_VERSION)
                )

                path.startsWith("/api/alerts/send") -> Rule(
                    "Sylatro email alerts", "Send an email alert to the owner",
                    listOf(Categories.ALERT_TEXT)
                )

                path.startsWith("/api/alerts") -> Rule(
                    "Sylatro email alerts", "Email alert subscription",
                    listOf(Categories.INSTALL_ID)
                )

                else -> Rule("Sylatro website", "Website request", emptyList())
            }

            // The relay lookup runs on every call; if it throws, runCatching turns that into an
            // empty set, so the host falls through to later branches.
            host in runCatching { relayHosts() }.getOrDefault(emptySet()) -> when {
                // Relay paths are matched only by their last segment, so any prefix before
                // /enroll, /challenge or /socket is accepted.
                path.endsWith("/enroll") -> Rule(
                    "Sylatro relay", "Enroll this phone with the relay",
                    listOf(Categories.PUBLIC_KEY, Categories.AUTH_PROOF)
                )

                path.endsWith("/challenge") -> Rule(
                    "Sylatro relay", "Prove this phone's identity to the relay",
                    listOf(Categories.AUTH_PROOF)
                )

                path.endsWith("/socket") -> Rule(
                    "Sylatro relay", "Open the relay socket",
                    listOf(Categories.AUTH_PROOF)
                )

                else -> Rule("Sylatro relay", "Relay call", emptyList())
            }

            // A path ending in .json counts as an update check and anything else as a download;
            // both declare the same categories.
            host in updateHosts -> Rule(
                "Sylatro updates",
                if (path.endsWith(".json")) "Check for an app update" else "Download an app update",
                listOf(Categories.APP_VERSION, Categories.DEVICE_INFO)
            )

            // Declares NONE rather than an empty list, marking a download that sends no payload.
            host == "alphacephei.com" -> Rule(
                "Vosk model host", "Download the wake-word speech model",
                listOf(Categories.NONE)
            )

            // The contains test covers both suffix tests, so any host with sentry anywhere in its
            // name is classed as a crash report.
            host.endsWith(".sentry.io") || host.endsWith(".ingest.sentry.io")
                || host.contains("sentry") -> Rule(
                "Sentry", "Crash report",
                listOf(Categories.CRASH_REPORT, Categories.APP_VERSION, Categories.DEVICE_INFO)
            )

            // Needs a subdomain: the bare host google.com does not end with .google.com and falls
            // to the generic rule.
            host.endsWith(".googleapis.com") || host.endsWith(".google.com") ->
                Rule("Google", "Google service", emptyList())

            else -> Rule(host, "Outbound call", emptyList())
        }
    }
}
