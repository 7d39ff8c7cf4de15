/*
 * Streams PCM audio to a camera on the local network over one multipart HTTP connection on port
 * 8800, after digest authentication with a hashed cloud password. The constructor connects, starts
 * a deadline watchdog and authenticates; after that, play asks for a talk session and sends A-law
 * audio wrapped in MPEG-TS parts. Every read goes through readByte, which enforces the deadline,
 * the authorized callback and a byte cap for the whole session. Cancelling the job, the watchdog
 * firing or close all shut the socket, which ends any blocked read.
 */
package cc.sylatro.app.lancamera

import cc.sylatro.app.outbound.Outbound
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import javax.net.SocketFactory
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Properties and init blocks run in the order they are declared, so the socket exists before the
 * cancellation hook and connect, and authentication runs only once the watchdog is running.
 */
class TapoTalk(
    host: String,
    cloudPassword: String,
    sockets: SocketFactory,
    maxMs: Long,
    cancellationJob: Job? = null,
    private val authorized: () -> Unit,
) : Closeable {
    init {
        require(LanCamera.localHost(host) && cloudPassword.isNotEmpty() && cloudPassword.length <= 256)
        authorized()
    }

    private val socket: Socket = sockets.createSocket()

    @OptIn(InternalCoroutinesApi::class)
    private val cancellationHandle: DisposableHandle? = cancellationJob?.invokeOnCompletion(onCancelling = true) {
        if (it != null) runCatching { socket.close() }
    }
    /**
     * An absolute monotonic deadline in nanoseconds; for example, maxMs 5_000 gives now plus
     * 5_000_000_000.
     */
    private val deadline = System.nanoTime() + maxMs * 1_000_000
    private val input: InputStream
    private val output: OutputStream

    init {
        require(LanCamera.localHost(host) && cloudPassword.isNotEmpty() && cloudPassword.length <= 256)
        try {
            authorized()
            socket.connect(InetSocketAddress(host, 8800), 3_000)
            // The 500 ms read timeout makes readByte wake up often enough to check the deadline
            // and the authorized callback while the peer is silent.
            socket.soTimeout = 500
            input = socket.getInputStream()
            output = socket.getOutputStream()
        } catch (exception: Exception) {
            // close() cannot be used here because it touches watchdog, which is not yet assigned,
            // so cleanup is done by hand.
            cancellationHandle?.dispose()
            socket.close()
            throw exception
        }
    }

    /**
     * A backstop for the deadline: it closes the socket even if a write blocks, and close()
     * interrupts it to end the sleep early.
     */
    private val watchdog = Thread {
        try {
            Thread.sleep(maxMs)
            socket.close()
        } catch (_: InterruptedException) {
        }
    }.apply {
        isDaemon = true
        name = "tapo-talk-deadline"
        start()
    }
    private var lastGuard = 0L
    /**
     * Counts every byte read during the connection and is never reset, so headers, replies and
     * challenge bodies all share the 262_144 limit.
     */
    private var receivedBytes = 0

    init {
        try {
            authenticate(host, cloudPassword)
        } catch (exception: Exception) {
            close()
            throw exception
        }
    }

    /**
     * Runs a two-step digest exchange: an unauthenticated request must get 401 with a challenge,
     * then a second request carries the digest response for user admin.
     */
    private fun authenticate(host: String, cloudPassword: String) {
        val started = System.currentTimeMillis()
        val first = handshake(host)
        require(first.first == 401) { "Authenticated Tapo digest challenge required." }
        val challenge = first.second["www-authenticate"]
            ?: throw CameraFailure("Tapo authentication unavailable.")
        val fields = CameraDigest.fields(challenge)
        require(fields["username"] != "none")
        val digest = when (fields["encrypt_type"]) {
            "3" -> "SHA-256"
            "1", "2", null -> "MD5"
            else -> throw CameraFailure("Unsupported Tapo password hashing mode.")
        }
        // The password digest is sent as uppercase hex, two characters per byte.
        val hashedPassword = MessageDigest.getInstance(digest)
            .digest(cloudPassword.toByteArray())
            .joinToString("") { "%02X".format(it) }
        val second = handshake(
            host,
            CameraDigest.header(challenge, "POST", "/stream", "admin", hashedPassword),
        )
        Outbound.record(
            "http://$host:8800/stream",
            "AUTH",
            "tapo",
            status = second.first,
            startedAt = started,
        )
        // A 200 status alone is not enough; the key-exchange header must not name username none.
        val complete = second.first == 200 &&
            CameraDigest.fields(second.second["key-exchange"].orEmpty())["username"] != "none"
        if (!complete) {
            throw IllegalArgumentException("Tapo cloud-password authentication failed (HTTP ${second.first}).")
        }
    }

    private fun handshake(
        host: String,
        authorization: String? = null,
    ): Pair<Int, Map<String, String>> {
        authorized()
        val authorizationHeader = authorization?.let { "Authorization: $it\r\n" }.orEmpty()
        output.write(
            (
                "POST /stream HTTP/1.1\r\n" +
                    "Host: $host:8800\r\n" +
                    "Content-Type: multipart/mixed; boundary=--client-stream-boundary--\r\n" +
                    authorizationHeader + "\r\n"
                ).toByteArray(),
        )
        output.flush()
        // The status code is taken from the second space-separated field, so "HTTP/1.1 401
        // Unauthorized" gives 401.
        val status = readLine().split(' ').getOrNull(1)?.toIntOrNull()
            ?: throw CameraFailure("Invalid Tapo handshake.")
        val responseHeaders = headers()
        // A non-200 body is drained so that the next response begins at its status line; a 200
        // response opens the stream, so it has no body to read.
        if (status != 200) {
            val length = responseHeaders["content-length"]?.toIntOrNull() ?: 0
            require(length in 0..65_536)
            readExact(length)
        }
        return status to responseHeaders
    }

    private fun check() {
        authorized()
        if (System.nanoTime() >= deadline) {
            throw CameraFailure("Tapo talk deadline exceeded.")
        }
    }

    private fun readByte(): Int {
        while (true) {
            val now = System.nanoTime()
            // Runs the full check at most once every 100 ms instead of once per byte.
            if (now - lastGuard > 100_000_000) {
                check()
                lastGuard = System.nanoTime()
            }
            if (System.nanoTime() >= deadline) {
                throw CameraFailure("Tapo talk deadline exceeded.")
            }
            try {
                val byte = input.read()
                receivedBytes += 1
                require(receivedBytes <= 262_144)
                if (byte < 0) throw CameraFailure("Tapo closed its talk session.")
                return byte
            } catch (_: SocketTimeoutException) {
                check()
            }
        }
    }

    private fun readExact(count: Int): ByteArray =
        ByteArray(count) { readByte().toByte() }

    /**
     * Lines are limited to 8_192 bytes before the LF and are decoded as ISO-8859-1, so each byte
     * becomes one character; a trailing CR is removed.
     */
    private fun readLine(): String {
        val line = ByteArrayOutputStream()
        while (line.size() < 8_192) {
            val byte = readByte()
            if (byte == '\n'.code) {
                return line.toString("ISO-8859-1").trimEnd('\r')
            }
            line.write(byte)
        }
        throw CameraFailure("Oversized Tapo header.")
    }

    private fun headers(): Map<String, String> {
        val values = mutableMapOf<String, String>()
        var totalBytes = 0
        while (true) {
            val line = readLine()
            // The 32_768 limit counts characters only and leaves out line endings.
            totalBytes += line.length
            require(totalBytes <= 32_768)
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            require(separator > 0)
            // Names are lowercased so that lookups ignore case; a repeated header replaces the
            // earlier value.
            values[line.substring(0, separator).lowercase()] = line.substring(separator + 1).trim()
        }
        return values
    }

    /**
     * Writes one multipart part whose delimiter is two dashes followed by the declared boundary;
     * session headers are added only after a talk session has been granted.
     */
    private fun part(type: String, bytes: ByteArray, session: String? = null) {
        check()
        val sessionHeaders = session?.let {
            "X-If-Encrypt: 0\r\nX-Session-Id: $it\r\n"
        }.orEmpty()
        output.write(
            (
                "----client-stream-boundary--\r\n" +
                    "Content-Type: $type\r\n" +
                    "Content-Length: ${bytes.size}\r\n" +
                    sessionHeaders + "\r\n"
                ).toByteArray(),
        )
        output.write(bytes)
        output.write("\r\n".toByteArray())
        output.flush()
    }

    fun play(pcm: ByteArray) {
        // The PCM must be 320 to 480_000 bytes long and have an even byte count.
        require(pcm.size in 320..480_000 && pcm.size % 2 == 0)
        part(
            "application/json",
            """{"params":{"talk":{"mode":"aec"},"method":"get"},"seq":3,"type":"request"}"""
                .toByteArray(),
        )
        var boundary: String
        // Blank lines, such as the CRLF that ends an earlier part, are skipped before the device
        // boundary.
        do {
            boundary = readLine()
        } while (boundary.isEmpty())
        require(boundary == "----device-stream-boundary--")
        val responseHeaders = headers()
        require(responseHeaders["content-type"]?.startsWith("application/json") == true)
        val length = responseHeaders["content-length"]?.toIntOrNull() ?: throw CameraFailure("Missing Tapo reply length.")
        require(length in 1..8_192)
        val reply = JSONObject(String(readExact(length)))
        if (reply.has("error_code")) require(reply.optInt("error_code") == 0)
        val session = reply.optJSONObject("params")?.optString("session_id").orEmpty()
        // Only a session id of 1 to 128 characters from this set is accepted, because it is
        // written straight into a header line.
        if (!Regex("[a-zA-Z0-9_.-]{1,128}").matches(session)) {
            throw IllegalArgumentException("Tapo did not grant a talk session.")
        }
        val mpegTs = TalkMpegTs()
        part("audio/mp2t", mpegTs.header(), session)
        CameraAudio.alaw(pcm).toList().chunked(160).forEachIndexed { index, payload ->
            check()
            // The timestamp step of 1_800 ticks on the 90 kHz MPEG-TS clock is 20 ms, which
            // matches the sleep; for example, chunk 3 starts at 5_400.
            part("audio/mp2t", mpegTs.audio(payload.toByteArray(), index * 1_800L), session)
            Thread.sleep(20)
        }
    }

    /**
     * Disposes the cancellation hook, stops the watchdog and closes the socket, ignoring any error
     * from the close.
     */
    override fun close() {
        cancellationHandle?.dispose()
        watchdog.interrupt()
        runCatching { socket.close() }
    }
}
