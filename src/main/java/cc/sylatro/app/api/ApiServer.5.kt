package cc.sylatro.app.api

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.utils.io.ByteReadChannel
import java.io.File
import java.util.UUID
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

class ApiServer(
    private val host: SylatroHost,
    private val initialToken: String,
    private val uploads: File,
    private val onTokenChanged: (String) -> Unit = {},
    private val scope: CoroutineScope,
) {

    companion object

    class Outcome(
        val status: Int,
        val contentType: String,
        val bytes: ByteArray,
        val headers: Map<String, String>,
        val error: ApiError? = null,
    )

    private data class Rendered(
        val status: Int,
        val contentType: String,
        val bytes: ByteArray,
        val headers: Map<String, String>,
    )

    private val uploadSlots = Semaphore(MAX_CONCURRENT_UPLOADS)

    // ── Body plumbing ───────────────────────────────────────────────────

    /** Stream the body to a temp file, enforcing the cap without buffering it. */
    private suspend fun readBodyToFile(call: ApplicationCall, max: Int): File {
        /**
         * Integer division, e.g. 10_485_760 gives "10 MB".
         */
        val tooLarge = "Request bodies are limited to ${max / 1024 / 1024} MB."
        /**
         * A missing or unparseable length falls through to the streaming count below.
         */
        val declared = call.request.headers["Content-Length"]?.toLongOrNull()
        if (declared != null && declared > max) {
            throw ErrorCatalog.error("payload_too_large", tooLarge)
        }
        /**
         * The slot is taken outside the try, so a timed-out wait never releases a slot it never
         * held. Waits up to 10 s, then rejects with a 5-second retry hint.
         */
        withTimeoutOrNull(10_000) { uploadSlots.acquire() }
            ?: throw ErrorCatalog.error(
                "rate_limited",
                "Too many uploads at once. Retry in a few seconds.",
                mapOf("retry_after_s" to 5),
            )
        val part = File(uploads, "${UUID.randomUUID()}.part")
        var ok = false
        try {
            val channel = call.receiveNullable<ByteReadChannel>()
                ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
            var read = 0L
            part.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = channel.readAvailable(buffer, 0, buffer.size)
                    if (n < 0) break
                    read += n
                    // Checked before writing, so the file never holds more than max bytes.
                    if (read > max) {
                        throw ErrorCatalog.error("payload_too_large", tooLarge)
                    }
                    out.write(buffer, 0, n)
                }
            }
            ok = true
            return part
        } finally {
            // Runs on success, on an oversize body and on a read failure, so every taken slot is
            // returned. The part file survives only when returned, and the caller then owns it.
            uploadSlots.release()
            if (!ok) part.delete()
        }
    }

    /** An empty body parses as an empty object; a malformed one is rejected. */
    private fun parseBody(raw: ByteArray): JSONObject {
        val text = String(raw).trim()
        // Whitespace-only bodies count as empty too.
        if (text.isEmpty()) return JSONObject()
        return try {
            JSONObject(text)
        } catch (_: Throwable) {
            throw ErrorCatalog.error("bad_request", "The body must be a JSON object.")
        }
    }

    private fun sourceOf(call: ApplicationCall): String =
        (call.request.local.remoteAddress.removePrefix("/")).substringBefore('%')

    private fun newRequestId(): String =
        UUID.randomUUID().toString().replace("-", "").take(12)
}
