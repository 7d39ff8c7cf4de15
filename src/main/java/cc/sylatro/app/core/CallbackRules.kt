package cc.sylatro.app.core

import cc.sylatro.app.toHex
import java.net.URI
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The rules for callback URLs (agent callbacks, watch callbacks, capture uploads) and for what a
 * delivery sends: which URLs may be called, the signed body and headers, and the retry schedule.
 */
object CallbackRules {

    /** The verdict on a URL: [Ok] with the [SafeHttp] policy and extra port to call it with, or
     *  [Bad] with the reason, shown to the owner or the agent. */
    sealed class Check {
        class Ok(val policy: SafeHttp.Policy, val extraPort: Int?) : Check()
        class Bad(val reason: String) : Check()
    }

    /** Waits before the 2nd, 3rd and 4th attempt; after that delivery gives up. */
    private val DELAYS_MS = listOf(10_000L, 60_000L, 300_000L)

    /** The tailnet's domain from the phone's MagicDNS name: "phone.tail1234.ts.net" gives
     *  "tail1234.ts.net"; null without a MagicDNS name. */
    fun tailnetDomain(magicDns: String?): String? =
        magicDns?.trim()?.trimEnd('.')?.lowercase()?.substringAfter('.', "")?.takeIf { '.' in it }

    /**
     * Whether [url] may be called back. A host in [tailnetDomain] or a tailnet address is
     * called over the tailnet (http or https, on its own port); anything else only when
     * [allowInternet] is on, and then only as public https on the standard port.
     */
    fun check(url: String, tailnetDomain: String?, allowInternet: Boolean): Check {
        val u = runCatching { URI(url.trim()) }.getOrNull() ?: return Check.Bad("not a URL")
        val host = u.host?.lowercase()?.trimEnd('.') ?: return Check.Bad("no host")
        val onTailnet = Net.isTailnet(host) ||
            (tailnetDomain != null && host.endsWith(".$tailnetDomain"))
        if (!onTailnet && !allowInternet) {
            return Check.Bad("only addresses on the owner's tailnet" +
                (tailnetDomain?.let { " ($it)" } ?: "") + " are allowed; public HTTPS needs the owner's internet callbacks setting")
        }
        val policy = if (onTailnet) SafeHttp.Policy.TAILNET else SafeHttp.Policy.PUBLIC
        val extraPort = if (onTailnet) u.port.takeIf { it != -1 } else null
        SafeHttp.urlProblem(url.trim(), policy, extraPort)?.let { return Check.Bad(it) }
        return Check.Ok(policy, extraPort)
    }

    /** The host of [url] for logs and replies, never the whole URL; "?" when it has none. */
    fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: "?"

    /** The delivered body: `{"event": <event>, "agent": <name>}`. */
    fun body(event: JSONObject, agentName: String?): ByteArray =
        JSONObject().put("event", event).put("agent", agentName ?: JSONObject.NULL)
            .toString().toByteArray()

    /**
     * The signed headers for [body]: `X-Sylatro-Signature` is `sha256=` and the hex
     * HMAC-SHA256 under [secret] of "<timestamp>.<raw body>", [timestamp] in seconds.
     */
    fun headers(secret: String, timestamp: Long, eventId: String, body: ByteArray, appVersion: String): Map<String, String> {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        mac.update("$timestamp.".toByteArray())
        return mapOf(
            "Content-Type" to "application/json",
            "User-Agent" to "Sylatro/$appVersion (Android)",
            "X-Sylatro-Timestamp" to timestamp.toString(),
            "X-Sylatro-Event-Id" to eventId,
            "X-Sylatro-Signature" to "sha256=" + mac.doFinal(body).toHex(),
        )
    }

    /** Any 2xx answer counts as delivered. */
    fun success(status: Int): Boolean = status in 200..299

    /** The wait after failed attempt number [attempt] (1 for the first), or null to give up. */
    fun nextDelayMs(attempt: Int): Long? = DELAYS_MS.getOrNull(attempt - 1)

    /** A delay for the log: "10 s", "1 min", "5 min". */
    fun delayWords(ms: Long): String =
        if (ms < 60_000L) "${ms / 1000} s" else "${ms / 60_000} min"
}
