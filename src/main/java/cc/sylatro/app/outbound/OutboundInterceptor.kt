/*
 * Wraps each OkHttp call and logs it through Outbound.record. Before anything is sent it captures
 * the request's headers, media type, declared length and, when the body can be re-read, its bytes.
 * If external calls are paused, it logs the attempt with status 0 and throws Outbound.Paused
 * instead of proceeding. Exceptions from the rest of the chain are logged with status 0 and the
 * exception's class and message, then rethrown. Responses are logged with their code and at most
 * 4096 peeked body bytes, leaving the real body unread for the caller.
 */
package cc.sylatro.app.outbound

import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/** OkHttp interceptor that records every outbound request and its response in [Outbound]. */
object OutboundInterceptor : Interceptor {
    private const val MAX_BUFFER = 2 * 1024 * 1024L

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val started = System.currentTimeMillis()
        val reqMediaType = request.body?.contentType()?.toString()
        val reqHeaders = request.headers.toList().toMap(LinkedHashMap()).also {
            if (reqMediaType != null) it.putIfAbsent("Content-Type", reqMediaType)
        }
        // A body whose contentLength() throws yields -1, and no body yields 0; where this feeds
        // sentBytes, -1 is coerced to 0.
        val reqContentLength = request.body?.runCatching { this.contentLength() }?.getOrDefault(-1L) ?: 0L
        val reqBody = runCatching {
            // Writing a one-shot or duplex body here would consume it before chain.proceed, so
            // those bodies are skipped, as are bodies over MAX_BUFFER.
            request.body?.takeIf { !it.isOneShot() && !it.isDuplex() && reqContentLength <= MAX_BUFFER }
                ?.let { val b = Buffer(); it.writeTo(b); b.readByteArray() }
        }.getOrNull()

        // A WebSocket handshake reaches OkHttp with an https URL plus an Upgrade header, so the
        // logged URL and transport are rewritten to wss.
        val isWebSocketUpgrade = request.header("Upgrade")?.equals("websocket", ignoreCase = true) == true
        val requestUrlString = request.url.toString().let {
            if (isWebSocketUpgrade) it.replaceFirst("https://", "wss://") else it
        }
        val transport = if (requestUrlString.startsWith("wss://")) "wss" else request.url.scheme

        // When external calls are paused, record the attempt and fail it before it is sent.
        if (runCatching { Outbound.paused() }.getOrDefault(false)) {
            Outbound.record(
                url = requestUrlString, method = request.method, transport = transport,
                headers = reqHeaders, sent = reqBody,
                sentBytes = reqBody?.size?.toLong() ?: reqContentLength.coerceAtLeast(0),
                sentType = reqMediaType,
                status = 0,
                error = "paused: External calls are paused on this phone. The owner can turn them back on in Sylatro's Agents tab.",
                startedAt = started,
            )
            throw Outbound.Paused()
        }

        // Read once so the failure record and the success record carry the same actor and hint.
        val actor = Outbound.actor()
        val hint = Outbound.hint()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Outbound.record(
                url = requestUrlString, method = request.method, transport = transport,
                headers = reqHeaders, sent = reqBody,
                sentBytes = reqBody?.size?.toLong() ?: reqContentLength.coerceAtLeast(0),
                sentType = reqMediaType,
                status = 0,
                error = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}",
                startedAt = started,
                actor = actor, hint = hint,
            )
            throw e
        }
        val body = response.body
        // 101 Switching Protocols (WebSocket upgrade) has no response body to peek;
        // without a known length the byte count is reported as -1.
        val peek = runCatching { if (body != null && response.code != 101) response.peekBody(4096).bytes() else null }.getOrNull()
        // Without a Content-Length, a peek shorter than 4096 bytes holds the whole body: 1200
        // peeked bytes gives 1200. A full 4096-byte peek may be cut short, so it gives -1.
        val respLength = body?.contentLength()?.takeIf { it >= 0 }
            ?: peek?.takeIf { it.size < 4096 }?.size?.toLong()
            ?: -1L
        val respMediaType = body?.contentType()?.toString()
        Outbound.record(
            url = requestUrlString, method = request.method, transport = transport,
            headers = reqHeaders, sent = reqBody,
            sentBytes = reqBody?.size?.toLong() ?: reqContentLength.coerceAtLeast(0),
            sentType = reqMediaType,
            status = response.code, receivedBytes = respLength, received = peek, receivedType = respMediaType,
            startedAt = started,
            actor = actor, hint = hint,
        )
        return response
    }
}
