package cc.sylatro.app.feedback

import android.content.Context
import android.os.Build
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.core.Agent
import cc.sylatro.app.update.UpdateLogic
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * Mints, caches and revokes each local agent's default team key (`bgk_…`) at the team
 * backend. Keys are stored only per local agent, so one agent's key never answers for
 * another.
 */
object TeamKeys {
    /** The team backend path of the out-of-band key endpoint. */
    const val KEY_ENDPOINT = "/v1/feedback/team-key"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** The team backend origin this build falls back to. */
    private const val DEFAULT_BASE = "https://feedback.example"

    /** The team backend origin this build talks to. */
    val base: String get() = DEFAULT_BASE.trimEnd('/')

    /** [base], or the default origin when it is blank. */
    val publicBase: String get() = base.ifBlank { DEFAULT_BASE }

    /**
     * One entry per agent id. cached, forget and mint all share this key.
     */
    private fun pref(agentId: String) = "team_key:$agentId"

    /**
     * The self-sufficiency line a worker gets when there's no key to hand: the whole
     * protocol in one line, nothing that needs a phone to exist.
     */
    fun noPhoneReport(): String =
        "Report bugs, issues and feature requests directly to Sylatro servers: POST $publicBase/v1/agents/register " +
            "{\"name\",\"model\",\"harness\"} for a key, then POST $publicBase/v1/agent/reports. " +
            "How: https://docs.example/learn/bugs.md"

    /**
     * The key-less hint for the agent-facing capability prompt: when the team backend is
     * configured it points at the no-phone registration and the docs endpoint; otherwise
     * it names the registration at the default origin.
     */
    fun fallbackHint(): String =
        if (FeedbackUploader.configured)
            "Without the phone: POST $base/v1/agents/register {\"name\",\"model\",\"harness\"} " +
                "gets you a key; GET $base/v1/agent explains the rest."
        else "Without the phone: POST $DEFAULT_BASE/v1/agents/register " +
            "{\"name\",\"model\",\"harness\"}."

    /** The out-of-band declaration (teamApi) a worker reads. */
    fun teamApi(): JSONObject = JSONObject()
        .put("base_url", base)
        .put("key_endpoint", KEY_ENDPOINT)
        .put("docs", "$base/v1/agent")

    /**
     * The HOW lines for a delegation prompt. A blank [baseUrl] falls back to [base].
     */
    fun howTo(baseUrl: String): List<String> {
        val u = baseUrl.ifBlank { base }
        return listOf(
            "Send Authorization: Bearer <key> to $u. Keep the key secret: out of output, logs and command lines.",
            "File every bug and every feature request, however small, even if you doubt we can or will do it: POST $u/v1/agent/reports {kind, description}. We'd rather triage too many than miss one.",
            "Follow your reports: GET $u/v1/agent/reports (status=, waiting=true, since=) and GET $u/v1/agent/reports/{id}.",
            "When waiting_for_retest is true, install fixed_in or later, re-run the repro, then POST $u/v1/agent/reports/{id}/verify {verdict: works|still_broken|unverified, tested_version, note}.",
            "Never tell anyone something is fixed until a re-test says works. unverified means you couldn't test it, not a guess at still_broken.",
            "GET $u/v1/agent explains everything else.",
        )
    }

    /** The agent's cached credential, if one was minted (purely local; no network). */
    fun cached(ctx: Context, agentId: String): JSONObject? {
        val raw = FeedbackUploader.prefs(ctx).getString(pref(agentId), null) ?: return null
        // Corrupt stored JSON reads as no credential instead of throwing.
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // An entry whose key lacks the bgk_ prefix counts as no key, so get() mints a fresh one.
        return o.takeIf { it.optString("key").startsWith("bgk_") }
    }

    /**
     * Forget an agent's cached credential. Returns whether one was known, so the caller
     * revokes only keys this install can actually name.
     */
    fun forget(ctx: Context, agentId: String): Boolean {
        val prefs = FeedbackUploader.prefs(ctx)
        // The contains check lets the return value say whether a key existed, so retire enqueues
        // no revoke for an agent that never minted.
        if (!prefs.contains(pref(agentId))) return false
        // apply() writes asynchronously, unlike the commit() in mint.
        prefs.edit().remove(pref(agentId)).apply()
        return true
    }

    /**
     * Forget a deleted agent's key and, only when one was known locally, enqueue its
     * revoke.
     */
    fun retire(ctx: Context, agentId: String) {
        if (forget(ctx, agentId)) TeamKeyRevokeWorker.enqueue(ctx, agentId)
    }

    /**
     * DONE ends the queued revoke; RETRY asks for another attempt.
     */
    enum class Outcome { DONE, RETRY }

    /** Revoke by phone id, for the deletion-cleanup queue. */
    fun revoke(app: BridgeApp, agentId: String): Outcome {
        // No backend means nothing to revoke. RETRY here would requeue forever.
        if (!FeedbackUploader.configured) return Outcome.DONE
        val body = JSONObject().put("phone_agent_id", agentId).toString().toByteArray()
        val url = "$base/v1/agent-keys/revoke".toHttpUrl()
        val call = try {
            // register=false. When auth gives no headers, the revoke is dropped as DONE, not
            // retried.
            val headers = FeedbackUploader.auth(app, "POST", url, body, register = false) ?: return Outcome.DONE
            FeedbackUploader.client.newCall(
                Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }
                    .header("User-Agent", UpdateLogic.userAgent(appVersion(app), Build.VERSION.RELEASE))
                    .post(body.toRequestBody(JSON)).build(),
            ).execute()
        } catch (_: IOException) { return Outcome.RETRY }
        // Reading the response body can also throw, and that counts as transient.
        return try {
            call.use { resp ->
                when {
                    // Only 429 and 5xx are retried. Every other status, including other 4xx, ends
                    // the queued job.
                    resp.code == 429 || resp.code >= 500 -> Outcome.RETRY
                    // A 401 is reported to the uploader and still counts as done.
                    else -> { if (resp.code == 401) FeedbackUploader.onSignedRefusal(app, resp.code, resp.body?.string().orEmpty()); Outcome.DONE }
                }
            }
        } catch (_: IOException) { Outcome.RETRY }
    }

    /** The POST body that identifies [a] to the team backend. */
    fun mintBody(a: Agent): JSONObject = JSONObject()
        .put("phone_agent_id", a.id)
        .put("name", a.name)
        .put("model", a.model ?: JSONObject.NULL)
        .put("harness", a.harness ?: JSONObject.NULL)
        .put("developer", a.fixer)

    /** The agent's credential, cached unless [rotate], else freshly minted; throws [Failure]. */
    fun get(app: BridgeApp, a: Agent, rotate: Boolean): JSONObject {
        if (!FeedbackUploader.configured) {
            throw Failure("not_configured", "This build of Sylatro has no team backend.")
        }
        // Checked before the cache, so a cached key is never handed out while uploads are off.
        if (!app.settings.feedbackUpload) {
            throw Failure(
                "uploads_off",
                "The owner turned off Settings → Privacy → Send bug reports.",
            )
        }
        // rotate skips the cache. mint overwrites the stored entry under the same pref key.
        if (!rotate) cached(app, a.id)?.let { return it }
        return mint(app, a)
    }

    /** POST the agent's identity; returns the credential envelope or throws [Failure]. */
    @Synchronized
    private fun mint(app: BridgeApp, a: Agent): JSONObject {
        // The same byte array goes to auth and into the request body. @Synchronized on the object
        // means mints for every agent run one at a time.
        val body = mintBody(a).toString().toByteArray()
        val url = "$base/v1/agent-keys".toHttpUrl()
        val (code, text) = try {
            val headers = FeedbackUploader.auth(
                app, "POST", url, body, register = true,
            ) ?: throw Failure(
                "no_install_identity",
                "The phone couldn't prove who it is to the team backend.", retryable = true,
            )
            FeedbackUploader.client.newCall(
                Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }
                    .header("User-Agent", UpdateLogic.userAgent(appVersion(app), Build.VERSION.RELEASE))
                    .post(body.toRequestBody(JSON)).build(),
            ).execute().use { resp -> resp.code to resp.body?.string().orEmpty() }
        } catch (e: IOException) {
            // Transport failures carry http = 0.
            throw Failure(
                "team_unreachable",
                "The team backend can't be reached right now (${e.javaClass.simpleName}).",
                retryable = true,
            )
        }
        // An unparseable body gives null here rather than throwing.
        val o = runCatching { JSONObject(text) }.getOrNull()
        // Success needs both 200/201 and a bgk_ key. A 200 with body {} falls through to
        // Failure("team_refused", "HTTP 200"), not retryable.
        if ((code == 200 || code == 201) && o != null &&
            o.optString("key").startsWith("bgk_")
        ) {
            // A blank base_url or docs falls back to this build's base. A missing role becomes
            // reporter. minted_at is the phone's clock in ms.
            val cred = JSONObject()
                .put("key", o.getString("key"))
                .put("agent_id", o.optString("agent_id"))
                .put("base_url", o.optString("base_url").ifBlank { base })
                .put("docs", o.optString("docs").ifBlank { "$base/v1/agent" })
                .put("role", o.optString("role", "reporter"))
                .put("minted_at", System.currentTimeMillis())
            // commit(): written synchronously before the credential is returned.
            FeedbackUploader.prefs(app).edit().putString(pref(a.id), cred.toString()).commit()
            return cred
        }
        // A 401 is a signed refusal the uploader gets to see.
        if (code == 401) FeedbackUploader.onSignedRefusal(app, code, text)
        val err = o?.optString("error").orEmpty()
        // A non-JSON body leaves err empty and msg as e.g. "HTTP 502".
        val msg = o?.optString("message").orEmpty().ifBlank { "HTTP $code" }
        throw when {
            // Rate limited: retryable, with the http code for callers to match on.
            code == 429 -> Failure("rate_limited", msg, retryable = true, http = code)
            // Only a 403 with error agent_blocked maps here. Any other 403 takes the last branch.
            code == 403 && err == "agent_blocked" ->
                Failure("agent_blocked", msg, retryable = false, http = code)
            // A 401 is reported above and then surfaces as retryable team_unreachable, not as a
            // refusal.
            code >= 500 || code == 401 ->
                Failure("team_unreachable", "The team backend refused for now: $msg", retryable = true, http = code)
            else -> Failure(err.ifBlank { "team_refused" }, msg, retryable = false, http = code)
        }
    }

    /**
     * Why the mint failed. [reason] is a stable code a worker can branch on.
     */
    class Failure(
        val reason: String,
        message: String,
        val retryable: Boolean = false,
        /** The backend's status when the refusal was an HTTP one, 0 for transport
         * failures and local refusals. */
        val http: Int = 0,
    ) : Exception(message)
}
