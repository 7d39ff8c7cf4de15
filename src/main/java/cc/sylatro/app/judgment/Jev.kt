/*
 * Builds JSON task bodies for the team backend's judgment routes, sends them with install-identity
 * headers, and turns each HTTP status and body into an Answer or a Failure. ask checks
 * configuration and the applet, then serializes the body once. It hands the body to send, and on a
 * failure whose reason is in OwnKeys.FALLBACK_REASONS it sends the same bytes once more with the
 * caller's own key header. send fetches the install identity, signs and posts the request through
 * AppletCalls, and passes the status code and text to parse. Answer's accessors read typed entries
 * from the answers object.
 */
package cc.sylatro.app.judgment

import android.os.Build
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.feedback.FeedbackUploader
import cc.sylatro.app.feedback.InstallIdentity
import cc.sylatro.app.feedback.TeamKeys
import cc.sylatro.app.outbound.Outbound
import cc.sylatro.app.remoteview.AppletCalls
import cc.sylatro.app.update.UpdateLogic
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.Base64

object Jev {
    const val JEV_ROUTE: String = "/v1/jev"
    const val CLEF_ROUTE: String = "/v1/clef"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * reason is a short code that callers branch on. retryable says whether trying again may help.
     * http stays 0 when no HTTP response was received, as with not_configured,
     * no_install_identity, external_paused and IOException failures.
     */
    class Failure(val reason: String, message: String, val retryable: Boolean = false, val http: Int = 0) : Exception(message)

    /** An image state from raw bytes. */
    fun image(bytes: ByteArray, format: String = "jpg"): JSONObject {
        // The check is case-sensitive, so "JPG" or "PNG" is rejected.
        require(format in setOf("jpg", "jpeg", "png")) { "format must be jpg or png" }
        return JSONObject().put("type", "image").put("format", format)
            .put("data_base64", Base64.getEncoder().encodeToString(bytes))
    }

    /** A data URL to pass in `images`. */
    fun dataUrl(bytes: ByteArray, mime: String = "image/jpeg"): String =
        "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)

    fun requestBody(
        state: Any,
        questions: JSONObject,
        actions: JSONArray? = null,
        assets: JSONObject? = null,
        images: List<String>? = null,
        audio: List<String>? = null,
    ): ByteArray {
        // Only these three types may be stored under "state", so the backend receives either a
        // string or a nested JSON value.
        require(state is String || state is JSONObject || state is JSONArray) {
            "state must be text, a JSON object or a JSON array"
        }
        // questions must hold at least one key, or the call fails before anything is sent.
        require(questions.length() > 0) { "at least one question" }
        val body = JSONObject().put("state", state).put("questions", questions)
        // Null or empty optional collections are left out of the body rather than sent as empty
        // values.
        if (actions != null && actions.length() > 0) body.put("actions", actions)
        if (assets != null && assets.length() > 0) body.put("assets", assets)
        if (!images.isNullOrEmpty()) body.put("images", JSONArray(images))
        if (!audio.isNullOrEmpty()) body.put("audio", JSONArray(audio))
        // Kotlin's toByteArray defaults to UTF-8, which matches the declared charset. These exact
        // bytes are signed and posted later.
        return body.toString().toByteArray()
    }

    /** Interpret a backend response; throws [Failure] for any non-usable result. */
    fun parse(code: Int, text: String): Answer {
        // A body that isn't JSON gives null here. The status code alone then decides the failure.
        val data = runCatching { JSONObject(text) }.getOrNull()
        // Success needs status 200, a JSON body and an "answers" object. A 200 missing any of
        // these falls to the "malformed" case below.
        if (code == 200 && data != null && data.optJSONObject("answers") != null) {
            return Answer(
                model = data.optString("model"),
                answers = data.getJSONObject("answers"),
                inputTokens = data.optJSONObject("usage")?.optLong("input_tokens") ?: 0L,
                costUsd = data.optDouble("cost_usd", 0.0),
                elapsedMs = data.optLong("elapsed_ms"),
                actionsSchema = data.optString("actions_schema"),
                actions = data.optJSONArray("actions") ?: JSONArray(),
                skipped = data.optJSONArray("skipped") ?: JSONArray(),
                key = data.optString("key").ifBlank { "team" },
            )
        }
        // Worked examples: a 429 with an empty body becomes a retryable "busy" failure with
        // message "HTTP 429". A 503 whose error is "not_configured" skips the busy branch and is
        // caught by the >=500 branch, where it is not retryable.
        val reason = data?.optString("error").orEmpty()
        val message = data?.optString("message").orEmpty().ifBlank { "HTTP $code" }
        when {
            code == 200 -> throw Failure("malformed", "The team backend's answer wasn't readable.", retryable = true, http = code)
            // Spending-cap and quota refusals are final, so retryable stays false.
            code == 429 && (reason == "spend_cap" || reason == "clef_quota") -> throw Failure(reason, message, http = code)
            code == 429 || (code == 503 && reason != "not_configured") ->
                throw Failure(reason.ifBlank { "busy" }, message, retryable = true, http = code)
            // A 502 with no error code becomes a retryable "team_unreachable". The only 503 that
            // reaches this branch carries "not_configured", which is why 503 is excluded from
            // retrying here.
            code >= 500 -> throw Failure(reason.ifBlank { "team_unreachable" }, message, retryable = code != 503, http = code)
            else -> throw Failure(reason.ifBlank { "refused" }, message, http = code)
        }
    }

    data class Answer(
        val model: String,
        val answers: JSONObject,
        val inputTokens: Long,
        val costUsd: Double,
        val elapsedMs: Long,
        val actionsSchema: String = "",
        val actions: JSONArray = JSONArray(),
        val skipped: JSONArray = JSONArray(),
        val key: String = "team",
    ) {
        /**
         * Returns the chosen value with its confidence. It returns null if the entry is missing,
         * is not a choice, has a non-string choice, lies outside allowed, or has a non-numeric
         * confidence or one outside 0..1. For example, a confidence of 1.2 yields null.
         */
        fun choice(id: String, allowed: Collection<String>? = null): Pair<String, Double>? {
            val entry = answers.optJSONObject(id) ?: return null
            if (entry.optString("type") != "choice") return null
            val value = entry.opt("choice") as? String ?: return null
            if (allowed != null && value !in allowed) return null
            val confidence = (entry.opt("confidence") as? Number)?.toDouble() ?: return null
            return if (confidence in 0.0..1.0) value to confidence else null
        }

        /**
         * Returns the numeric value only when it lies within 0..1. A missing entry, a wrong type
         * or a non-numeric value gives null.
         */
        fun noul(id: String): Double? {
            val entry = answers.optJSONObject(id) ?: return null
            if (entry.optString("type") != "noul") return null
            val value = (entry.opt("noul") as? Number)?.toDouble() ?: return null
            return if (value in 0.0..1.0) value else null
        }
    }

    /**
     * POST a Jev or Clef task with the body [requestBody] builds, signed through InstallIdentity.
     * A failure for one of the fallback reasons is retried once on the caller's own key, and that
     * is logged.
     */
    fun ask(
        app: BridgeApp,
        state: Any,
        questions: JSONObject,
        actions: JSONArray? = null,
        assets: JSONObject? = null,
        route: String = JEV_ROUTE,
        images: List<String>? = null,
        audio: List<String>? = null,
        applet: String? = null,
        authorized: () -> Unit = { },
    ): Answer {
        // This check runs before any work and produces a non-retryable failure with http 0.
        if (!FeedbackUploader.configured) throw Failure("not_configured", "This build of Sylatro has no team backend.")
        AppletCalls.check(app, applet)
        val body = requestBody(state, questions, actions, assets, images, audio)
        try {
            return send(app, route, body, ownKey = null, applet = applet, authorized = authorized)
        } catch (failure: Failure) {
            // Any other reason is rethrown unchanged. For a fallback reason, an error in the
            // own-key lookup, or having no key, also rethrows the original failure.
            if (failure.reason !in OwnKeys.FALLBACK_REASONS) throw failure
            // Ask once on the caller's own key. Without one, the original failure stands.
            val provider = runCatching { OwnKeys(app).headerFor(OwnKeys.routeName(route)) }.getOrNull()
                ?: throw failure
            // The key name is the header text before the first '='. With no '=' present, it is the
            // whole string.
            val keyName = provider.substringBefore('=')
            return try {
                send(app, route, body, ownKey = provider, applet = applet, authorized = authorized).also {
                    // The log call is wrapped so that a logging error cannot discard an answer
                    // that was already received.
                    runCatching {
                        app.log.system(
                            "diagnostic", "judgment",
                            "Sylatro's shared allowance is used up: answered on your own $keyName key",
                        )
                    }
                }
            } catch (own: Failure) {
                // The message joins both failures' texts, while the reason, retryable flag and
                // status come from the own-key attempt.
                throw Failure(own.reason, "${failure.message} Your own $keyName key didn't work either: ${own.message}",
                    retryable = own.retryable, http = own.http)
            }
        }
    }

    private fun send(app: BridgeApp, route: String, body: ByteArray, ownKey: String?, applet: String?,
                     authorized: () -> Unit): Answer {
        // This check repeats here because send runs again for the own-key retry.
        AppletCalls.check(app, applet)
        val url = "${TeamKeys.base}$route".toHttpUrl()
        val (code, text) = try {
            val status = try {
                // A Refused identity becomes null, which is then reported as a retryable
                // no_install_identity failure.
                InstallIdentity.ensure(app, TeamKeys.base)
            } catch (refused: InstallIdentity.Refused) {
                null
            }
            if (status == null) throw Failure("no_install_identity", "The phone couldn't prove who it is to the team backend.", retryable = true)
            // The headers are derived from the method, the encoded path and the exact body bytes,
            // so the posted body must be that same array.
            val headers = InstallIdentity.headers(app, "POST", url.encodedPath, body)
            val builder = Request.Builder().url(url)
            for ((name, value) in headers) builder.header(name, value)
            builder.header("User-Agent", UpdateLogic.userAgent(app.appVersion(), Build.VERSION.RELEASE))
            // This header is only set on the own-key retry from ask.
            if (ownKey != null) builder.header("X-Sylatro-Own-Key", ownKey)
            val request = builder.post(body.toRequestBody(JSON)).build()
            // use closes the response. A null body is read as an empty string, which parse treats
            // as unreadable JSON.
            AppletCalls.execute(app, applet, FeedbackUploader.client.newCall(request), authorized).use { response ->
                response.code to response.body?.string().orEmpty()
            }
        } catch (paused: Outbound.Paused) {
            // A pause is not retryable, and the message falls back to a fixed text when the
            // exception has none.
            throw Failure("external_paused", paused.message ?: "External calls are paused on this phone.")
        } catch (e: IOException) {
            throw Failure("team_unreachable", "The team backend can't be reached right now (${e.javaClass.simpleName}).", retryable = true)
        }
        // A 401 is reported before parsing, and parse then still throws a Failure for it.
        if (code == 401) FeedbackUploader.onSignedRefusal(app, code, text)
        return parse(code, text)
    }
}
