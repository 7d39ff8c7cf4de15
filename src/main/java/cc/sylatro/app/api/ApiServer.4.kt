package cc.sylatro.app.api

import cc.sylatro.app.BridgeApp
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.ByteArrayOutputStream
import java.io.File

class ApiServer(
    private val app: BridgeApp,
    private val limiter: RateLimiter,
    private val idempotency: IdempotencyCache,
    private val uploads: File,
) {
    companion object

    /**
     * The 429 for a source blocked after too many failed sign-ins, with a hint of
     * how many seconds to wait. Sign-in failures are counted under an "auth:" key.
     */
    private fun authBlockedError(source: String): ApiError =
        ErrorCatalog.error(
            "rate_limited",
            "Too many failed sign-ins from this address. Wait a minute.",
            mapOf("retry_after_s" to limiter.retryAfterS("auth:$source")),
        )

    /**
     * Count a sign-in miss toward the unauthenticated budget, keyed by where the
     * request came from.
     */
    fun recordAuthFailure(source: String) { limiter.record("auth:$source") }

    /** Prune dedupe windows and orphaned upload files (call periodically). */
    fun maintenance() {
        idempotency.prune()
        // Delete upload files older than 30 minutes
        val cutoff = System.currentTimeMillis() - 30 * 60 * 1000L
        // listFiles() gives null when the directory can't be listed, and the sweep then deletes
        // nothing. Failed deletes are not reported.
        uploads.listFiles()?.filter { it.lastModified() < cutoff }?.forEach {
            it.delete()
        }
        // Expire leftover agent speech; failures here are ignored.
        runCatching { app.speaker.sweep() }
    }

    /**
     * Json and Text keep their own status, while Bytes and Stream always render as 200. Only Json
     * gets the request id, stamped into its body.
     */
    private fun render(reply: Reply, rid: String): Rendered = when (reply) {
        is Reply.Json -> Rendered(reply.status, "application/json",
            reply.body.put("request_id", rid).toString().toByteArray(), emptyMap())
        is Reply.Bytes -> Rendered(200, reply.contentType, reply.bytes,
            BrandHeaders.withLegacy(reply.headers))
        is Reply.Text -> Rendered(reply.status, reply.contentType,
            reply.text.toByteArray(Charsets.UTF_8), emptyMap())
        is Reply.Stream -> Rendered(200, reply.contentType,
            object : ByteArrayOutputStream() {}.also { reply.write(it) }.toByteArray(), emptyMap())
    }

    /** One log line per request: caller, endpoint and, on failure, the result. */
    private fun describe(agent: String?, spec: EndpointSpec, http: Int, result: String): String {
        val who = agent ?: "Unknown caller"
        return if (http < 400) "$who: ${spec.method} ${spec.fullPath}"
        else "$who: ${spec.method} ${spec.fullPath} failed ($result)"
    }

    /// Buffer a request body up to [max] bytes, refusing anything bigger. The declared
    /// Content-Length is checked first, before any byte is buffered.
    private suspend fun readBody(call: ApplicationCall, max: Int): ByteArray {
        // Integer division rounds down, so a 1.5 MB limit reads "1 MB" and any limit under 1 MB
        // reads "0 MB".
        val oversize = "Request bodies are limited to ${max / 1024 / 1024} MB."
        val declared = call.request.headers["Content-Length"]?.toLongOrNull()
        if (declared != null && declared > max) throw ErrorCatalog.error("payload_too_large", oversize)
        // Reading at most max + 1 bytes is enough to tell a body of exactly max from a bigger one
        // without buffering the rest. This also catches a missing or understated Content-Length.
        return call.receive<ByteReadChannel>().readRemaining(max.toLong() + 1).readBytes()
            .also { if (it.size > max) throw ErrorCatalog.error("payload_too_large", oversize) }
    }
}
