package cc.sylatro.app.alerts

import android.content.Context
import android.util.Base64
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.outbound.Categories
import cc.sylatro.app.outbound.Outbound
import cc.sylatro.app.outbound.OutboundInterceptor
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client of the mail relay (mailrelay.example): it keeps the owner's alert address, sends the
 * confirmation mail, reports whether the address is confirmed, and delivers the alert mails.
 * The relay knows this phone by a random token kept in the `alert_relay` preferences.
 */
class AlertRelay(private val app: BridgeApp, private val base: String = BASE) : AlertSender {

    /** The relay's view of the address: none, waiting for the owner's click, confirmed, or unknown. */
    enum class State { NONE, PENDING, CONFIRMED, UNKNOWN }

    /** The outcome of asking the relay to subscribe an address. */
    enum class Subscribe { PENDING, CONFIRMED, BAD_EMAIL, RATE_LIMITED, FAILED }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(OutboundInterceptor)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The relay's state for this phone's address, checked against [email]. */
    fun status(email: String?): State {
        val (code, body) = call("GET", "/api/alerts/status", null, "Email alert subscription", Categories.INSTALL_ID)
            ?: return State.UNKNOWN
        if (code != 200) return State.UNKNOWN
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return State.UNKNOWN
        return EmailVerificationRules.state(
            json.optString("state"), json.optString("email").takeIf { it.isNotEmpty() }, email,
        ) ?: State.UNKNOWN
    }

    /** Asks the relay to send [email] a confirmation mail (or reports it already confirmed). */
    fun subscribe(email: String): Subscribe {
        val (code, body) = call(
            "POST", "/api/alerts/subscribe", JSONObject().put("email", email),
            "Email alert subscription", Categories.INSTALL_ID, Categories.EMAIL,
        ) ?: return Subscribe.FAILED
        return when {
            code == 200 -> when (runCatching { JSONObject(body).optString("state") }.getOrNull()) {
                Alerts.STATE_CONFIRMED -> Subscribe.CONFIRMED
                Alerts.STATE_PENDING -> Subscribe.PENDING
                else -> Subscribe.FAILED
            }
            code == 400 || code == 422 -> Subscribe.BAD_EMAIL
            code == 429 -> Subscribe.RATE_LIMITED
            else -> Subscribe.FAILED
        }
    }

    /** Removes this phone's address from the relay; true once the relay has none. */
    fun unsubscribe(): Boolean {
        val (code, _) = call("POST", "/api/alerts/unsubscribe", JSONObject(),
            "Email alert subscription", Categories.INSTALL_ID) ?: return false
        return code in 200..299
    }

    /** Posts one alert mail to the relay for the confirmed address. */
    override fun send(message: AlertMessage): AlertSender.Result {
        val (code, _) = call(
            "POST", "/api/alerts/send",
            JSONObject().put("subject", message.subject).put("text", message.text)
                .put("idempotency", message.idempotency),
            "Send an email alert to the owner", Categories.INSTALL_ID, Categories.ALERT_TEXT,
        ) ?: return AlertSender.Result.RETRY
        return when {
            code in 200..299 -> AlertSender.Result.SENT
            // The relay has no confirmed address for this phone any more.
            code == 404 || code == 410 -> AlertSender.Result.GONE
            code == 429 || code >= 500 -> AlertSender.Result.RETRY
            else -> AlertSender.Result.REJECTED
        }
    }

    /** One call to the relay: (status, body), or null when it could not be reached. */
    private fun call(method: String, path: String, json: JSONObject?, purpose: String, vararg categories: String): Pair<Int, String>? {
        val request = Request.Builder()
            .url(base.trimEnd('/') + path)
            .header("Authorization", "Bearer ${token()}")
            .method(method, json?.toString()?.toRequestBody(JSON))
            .build()
        return try {
            Outbound.hinted(Outbound.Hint("Sylatro email alerts", purpose, categories.toList())) {
                http.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            }
        } catch (e: IOException) {
            null
        }
    }

    /** This phone's token at the relay, made once. */
    @Synchronized
    private fun token(): String {
        val prefs = app.getSharedPreferences("alert_relay", Context.MODE_PRIVATE)
        prefs.getString("token", null)?.let { return it }
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val t = Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        prefs.edit().putString("token", t).commit()
        return t
    }

    companion object {
        /** The mail relay's base URL. */
        const val BASE = "https://mailrelay.example"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
