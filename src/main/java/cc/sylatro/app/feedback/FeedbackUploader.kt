/*
 * Uploads feedback reports and their status-history entries to the feedback server over one
 * dedicated OkHttp client. Each send builds a JSON body, asks auth for headers (a signed install
 * identity from InstallIdentity, or else the bearer pair kept in SharedPreferences), posts it, and
 * maps the HTTP status onto an Outcome while recording the result through app.feedback. Report
 * uploads may enroll or mint an identity; history uploads only use one already stored. A 401
 * naming an unknown install clears the stored registration so a later report upload enrolls again.
 */
package cc.sylatro.app.feedback

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.outbound.Outbound
import cc.sylatro.app.outbound.OutboundInterceptor
import cc.sylatro.app.update.UpdateLogic
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object FeedbackUploader {
    /**
     * Trailing slashes are trimmed so "$base/v1/reports" joins with exactly one slash.
     */
    private val base get() = "https://feedback.example".trimEnd('/')
    val configured: Boolean get() = "https://feedback.example".startsWith("https://")

    private const val PREFS = "feedback_upload"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Redirects are not followed, so a 3xx reply reaches the else branch of the response handling
     * and counts as REFUSED; every call also passes through OutboundInterceptor.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(OutboundInterceptor)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Hands out the same client instance, so callers share its interceptor, redirect policy and
     * timeouts.
     */
    internal val client: OkHttpClient get() = http

    internal fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Drops the legacy bearer identity. */
    internal fun forgetLegacy(ctx: Context) {
        // Both keys are removed together so existingIdentity afterwards returns null and identity
        // mints a fresh pair.
        prefs(ctx).edit().remove("install_id").remove("install_key").commit()
    }

    /** Legacy bearer identity, minted lazily and kept only as a fallback. */
    @Synchronized
    fun identity(ctx: Context): Pair<String, String> {
        // A pair is reused only when both halves are stored; if either is missing, both are
        // overwritten with a new pair.
        val p = prefs(ctx)
        val id = p.getString("install_id", null)
        val key = p.getString("install_key", null)
        if (id != null && key != null) return id to key
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val newId = UUID.randomUUID().toString()
        // 32 random bytes encode to 43 unpadded URL-safe characters with no line breaks, so the
        // key fits in a header.
        val newKey = Base64.encodeToString(fresh, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        // commit writes synchronously, so the pair is persisted before it is returned; together
        // with @Synchronized this keeps two concurrent callers from minting different pairs.
        p.edit().putString("install_id", newId).putString("install_key", newKey).commit()
        return newId to newKey
    }

    /** The server's "error" field, or "" when the body carries none. */
    internal fun errorCode(body: String): String =
        runCatching { JSONObject(body).optString("error") }.getOrNull() ?: ""

    /** Sign every feedback call with the install identity, falling back to
     *  the bearer credential. Only [register] calls may create an identity;
     *  the others use what is already stored. Null = nothing is available
     *  right now, the caller backs off. */
    internal fun auth(app: Context, method: String, url: HttpUrl, body: ByteArray, register: Boolean): Map<String, String>? {
        val signed = try {
            if (register) InstallIdentity.ensure(app, base) else InstallIdentity.status(app)
        } catch (e: IOException) {
            // Network failures propagate so the callers' IOException handlers turn them into
            // RETRY; any other failure falls back to the bearer pair.
            throw e
        } catch (e: Exception) {
            null
        }
        if (signed != null) {
            // The path handed to signing carries the encoded query when there is one, e.g.
            // "/v1/reports/42/history" or "/v1/reports?x=1".
            val path = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
            return InstallIdentity.headers(app, method, path, body)
        }
        // With register set, identity always yields a pair; otherwise a missing stored pair makes
        // auth return null.
        val (id, key) = (if (register) identity(app) else existingIdentity(app)) ?: return null
        return mapOf("Authorization" to "Bearer $key", "X-Sylatro-Install" to id)
    }

    /** When the server refuses the signature because it does not know this
     *  install, the stored registration is cleared so the next send
     *  re-enrolls. */
    internal fun onSignedRefusal(app: Context, code: Int, body: String) {
        // Only the "unknown_install" refusal clears the registration; a "clock_skew" 401 leaves it
        // in place. A body that is not JSON yields null and clears nothing.
        if (code == 401 && runCatching { JSONObject(body).optString("error") }.getOrNull() == "unknown_install") {
            InstallIdentity.forget(app)
        }
    }

    /** Stored identity only — used when nothing new may be minted. */
    fun existingIdentity(ctx: Context): Pair<String, String>? {
        val p = prefs(ctx)
        val id = p.getString("install_id", null) ?: return null
        val key = p.getString("install_key", null) ?: return null
        return id to key
    }

    fun payload(r: Report, images: List<ByteArray>): JSONObject {
        // Re-parsing the context's string gives a separate object, so removing "agent" below
        // leaves the report's own context untouched.
        val ctx = JSONObject(r.context.toString())
        val agent = ctx.opt("agent")
        // Only an object-valued agent is lifted to the top level; any other value is dropped and
        // sent as JSON null.
        val agentObj = if (agent is JSONObject) agent else null
        ctx.remove("agent")

        return JSONObject()
            .put("phone_report_id", r.id)
            .put("kind", r.kind.id)
            .put("description", r.description)
            .put("no_autofix", r.noAutofix)
            .put("status", r.status.id)
            .put("created_at", r.createdAt)
            .put("capture_source", r.captureSource)
            .put("context", ctx)
            .put("agent", agentObj ?: JSONObject.NULL)
            .put("log", r.log)
            .put(
                "images", JSONArray(
                    images.map { JSONObject().put("data_base64", Base64.encodeToString(it, Base64.NO_WRAP)) },
                )
            )
    }

    /** One status-history entry in the server's upload shape. */
    fun historyPayload(h: HistoryItem) = JSONObject()
        .put("phone_history_id", h.id)
        .put("at", h.at)
        .put("kind", h.kind)
        .put("status", h.status.id)
        .put("actor", (h.actor ?: Actor.OWNER).id)
        .put("by", h.by)
        .put("note", h.note ?: JSONObject.NULL)

    /** Upload one status entry against the server's remote id. */
    fun sendHistory(app: BridgeApp, remoteId: Long, h: HistoryItem): Outcome {
        // Uploaded without images; a null actor is written as the owner.
        val bytes = historyPayload(h).toString().toByteArray()
        val url = "$base/v1/reports/$remoteId/history".toHttpUrl()
        return try {
            // register is false, so no identity is created here; with none stored the entry is
            // parked as LATER without a request.
            val headers = auth(app, "POST", url, bytes, false) ?: return Outcome.LATER
            val req = Request.Builder().url(url)
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .header("User-Agent", UpdateLogic.userAgent(appVersion(app), Build.VERSION.RELEASE))
                .post(bytes.toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                when {
                    resp.code == 200 || resp.code == 201 -> {
                        app.feedback.markHistory(h.id, "sent")
                        Outcome.SENT
                    }
                    // Transient failures are not marked, so the entry stays eligible for another
                    // attempt.
                    resp.code == 429 || resp.code >= 500 -> Outcome.RETRY
                    // Other 401 codes fall through to the else branch and mark the entry failed.
                    resp.code == 401 && errorCode(body) in setOf("clock_skew", "unknown_install") -> {
                        onSignedRefusal(app, resp.code, body)
                        Outcome.RETRY
                    }
                    // The server does not serve this endpoint yet: park the
                    // entry instead of marking it failed.
                    resp.code == 404 && "No such endpoint" in body -> Outcome.LATER
                    else -> {
                        app.feedback.markHistory(h.id, "failed")
                        Outcome.REFUSED
                    }
                }
            }
        } catch (e: IOException) {
            Outcome.RETRY
        }
    }

    /**
     * SENT means stored on the server, REFUSED a permanent rejection, RETRY a transient failure;
     * sendNow returns only these three, while LATER comes from sendHistory.
     */
    enum class Outcome { SENT, REFUSED, RETRY, LATER }

    fun send(app: BridgeApp, r: Report): Outcome {
        // Run the upload as the report's owning agent. A locally-filed report
        // has no owner agent and writes as the owner.
        val actor = r.agentId?.let { id -> Outbound.Actor.agent(id, r.agent ?: id) }
            ?: Outbound.Actor.OWNER
        return Outbound.on(actor) { sendNow(app, r) }
    }

    private fun sendNow(app: BridgeApp, r: Report): Outcome {
        // Images whose file lookup returns null are skipped rather than failing the upload.
        val images = r.images.mapNotNull { app.feedback.imageFile(it)?.readBytes() }
        val bytes = payload(r, images).toString().toByteArray()
        val url = "$base/v1/reports".toHttpUrl()
        return try {
            // Nothing is sent without an install identity.
            val headers = auth(app, "POST", url, bytes, true)
                ?: error("no install identity")
            val req = Request.Builder().url(url)
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .header("User-Agent", UpdateLogic.userAgent(appVersion(app), Build.VERSION.RELEASE))
                .post(bytes.toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                when {
                    resp.code == 200 || resp.code == 201 -> {
                        // A reply without a numeric "id" or without JSON records -1 as the server
                        // id.
                        val serverId = runCatching { JSONObject(body).getLong("id") }.getOrDefault(-1L)
                        app.feedback.markUploaded(r.id, serverId)
                        Outcome.SENT
                    }
                    // Rate-limited or transient server error: retry later.
                    resp.code == 429 || resp.code >= 500 -> {
                        // The final false, here and on the other retry paths, differs from the
                        // true passed only when the report is refused.
                        app.feedback.markUploadError(r.id, "HTTP ${resp.code}", false)
                        Outcome.RETRY
                    }
                    resp.code == 401 && errorCode(body) in setOf("clock_skew", "unknown_install") -> {
                        onSignedRefusal(app, resp.code, body)
                        // Records e.g. "HTTP 401 clock_skew" as the error text.
                        app.feedback.markUploadError(r.id, "HTTP 401 ${errorCode(body)}", false)
                        Outcome.RETRY
                    }
                    else -> {
                        // With no message the text would end in a space, so trim turns "HTTP 400 "
                        // into "HTTP 400".
                        val msg = runCatching { JSONObject(body).optString("message") }.getOrDefault("")
                        app.feedback.markUploadError(r.id, "HTTP ${resp.code} $msg".trim(), true)
                        Outcome.REFUSED
                    }
                }
            }
        } catch (e: IOException) {
            // Keep only the exception type, not its message.
            app.feedback.markUploadError(r.id, e.javaClass.simpleName, false)
            Outcome.RETRY
        }
    }
}
