package cc.sylatro.app.relay

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.outbound.OutboundInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The one-tap relay setup sequence.
 */
object RelaySetup {
    private val http by lazy {
        // Redirects are off, so a 3xx is not followed and fails as a non-success status. The
        // 20-second limit bounds the whole call.
        OkHttpClient.Builder()
            .addInterceptor(OutboundInterceptor)
            .followRedirects(false).followSslRedirects(false)
            .callTimeout(20, TimeUnit.SECONDS).build()
    }

    /**
     * Enrol (if needed), turn the channel on, and (re)connect it.
     *
     * @param code optional pairing code. When given it is sent as the
     *   enrollment token instead of the device's self-proof. The stored
     *   base is validated to match this device's id.
     */
    fun turnOn(app: BridgeApp, store: RelayStore, code: String = "") {
        // The default base is used only when none is stored. An empty default aborts before any
        // request.
        if (store.base.isEmpty()) store.base = store.defaultBase()
            .ifEmpty { throw IllegalStateException(app.getString(R.string.relay_no_address)) }
        // For example, device "abc" needs a base ending in "/d/abc".
        if (!store.base.endsWith("/d/${store.device}")) {
            throw IllegalArgumentException(app.getString(R.string.relay_address_helper, store.device))
        }
        if (!store.enrolled || code.isNotEmpty()) {
            // A pairing code is sent as the token; without one, the device's
            // own proof covers enrollment.
            val body = store.enrollment().apply {
                if (code.isNotEmpty()) put("token", code) else put("proof", store.selfProof())
            }
            val req = Request.Builder()
                .url(store.base + "/enroll")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // execute() blocks, so turnOn must run off the main thread.
            http.newCall(req).execute().use { resp ->
                // Read bounded so a hostile relay endpoint cannot stream an
                // unbounded body into heap; bodies over 64 KiB are ignored.
                val text = resp.body?.source()?.let {
                    // If 64 KiB + 1 = 65,537 bytes are available, the body is treated as empty.
                    if (it.request(64L * 1024 + 1)) "" else it.readUtf8()
                }.orEmpty()
                // A body that is not JSON (e.g. an HTML error page) must not
                // swallow the real HTTP status.
                val code = runCatching { JSONObject(text).optString("error") }
                    .getOrDefault("")
                // Here `code` is the relay's error string, which shadows the pairing-code
                // parameter.
                if (!resp.isSuccessful && code != "already_enrolled") {
                    throw IllegalStateException(code.ifEmpty { "HTTP ${resp.code}" })
                }
                // already_enrolled counts as success: fall through to enable.
            }
            // This is reached only after success or already_enrolled. A thrown error leaves
            // enrolled unchanged, so the next call enrols again.
            store.enrolled = true
        }
        // Both flags are set before the service starts. RelayPushService checks the same two
        // before acting on a wake push.
        store.enabled = true
        app.settings.listenerEnabled = true
        BridgeService.start(app)
        // Connect immediately if the service was already up.
        BridgeService.running?.relay?.wake()
    }
}
