/*
 * Buffers the request body up to 1 MiB and parses it as a JSON object, raising a 413 or 422
 * ApiError.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.utils.io.ByteReadChannel
import java.io.ByteArrayOutputStream
import org.json.JSONObject

private const val MAX_BODY_BYTES = 1048576

internal suspend fun readJsonBody(call: ApplicationCall): JSONObject {
    val channel = call.receive<ByteReadChannel>()
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        // Reads at most one byte past the limit so an oversized body is detected
        val read = channel.readAvailable(buffer, 0, minOf(buffer.size, MAX_BODY_BYTES + 1 - out.size()))
        // readAvailable returns a negative count once the channel is closed and drained, which
        // ends the loop.
        if (read < 0) break
        out.write(buffer, 0, read)
        // With 1048570 bytes held, the next read asks for at most 7, so an oversized body stops at
        // 1048577 bytes.
        if (out.size() > MAX_BODY_BYTES) throw ApiError(413, "payload_too_large", "Request exceeds 1 MiB")
    }
    return try {
        JSONObject(out.toString("UTF-8"))
    } catch (e: Exception) {
        throw ApiError(422, "invalid_parameter", "Expected JSON object")
    }
}
