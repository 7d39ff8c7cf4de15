/*
 * Implements an RTSP client over one TCP connection to port 554 of a LAN camera, for capturing
 * camera audio and for sending audio back to it. Each method shares the connection with the
 * others, along with the CSeq counter, the digest challenge, the session id and the resolved track
 * base. describe() must run first, because it fills in trackBase and videoControl. record() and
 * talk() each call setup(), which issues SETUP and PLAY. A nanoTime deadline, a watchdog thread
 * and an optional coroutine Job all bound the exchange, and any of them ends it by failing reads
 * or closing the socket.
 */
package cc.sylatro.app.lancamera

import cc.sylatro.app.outbound.Outbound
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.net.SocketFactory
import kotlin.math.abs
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import org.json.JSONObject

// invokeOnCompletion(onCancelling, invokeImmediately) closes the socket as soon as the job is cancelling.
@OptIn(InternalCoroutinesApi::class)
class CameraRtsp(
    private val host: String, private val username: String, private val password: String,
    sockets: SocketFactory, maxMs: Long, cancellationJob: Job? = null, private val authorized: () -> Unit,
) : Closeable {
    /**
     * One parsed RTSP reply: the numeric status, headers keyed by lowercased name, and a body of
     * exactly content-length bytes, which is empty when that header is absent.
     */
    data class Response(val status: Int, val headers: Map<String, String>, val body: ByteArray)
    private val socket: Socket
    private val cancellationHandle: DisposableHandle?
    private val end = System.nanoTime() + maxMs * 1_000_000L
    val base = "" + host + ":554/stream2"
    private lateinit var input: InputStream
    private val output: OutputStream
    /**
     * cseq goes up once per request and must match the reply's CSeq; nonceCount goes up once per
     * authorized request. Once challenge is set from a 401 reply, every later request carries a
     * digest Authorization header.
     */
    private var cseq = 0; private var nonceCount = 0; private var challenge: String? = null
    /**
     * Set only from a 200 reply's Session header, with any ";..." suffix removed, and then sent on
     * every later request.
     */
    private var session: String? = null
    private var videoControl: String? = null
    /**
     * Control URIs are resolved against this value; describe() replaces it with the Content-Base
     * header when one is present.
     */
    private var trackBase = base
    /**
     * Interleaved channel that record() accepts audio from: 0 by default, or 2 when a video track
     * already holds channels 0-1.
     */
    private var audioChannel = 0
    /**
     * Limits the authorized()/deadline check inside readByte() to once per 100 ms of reading.
     */
    private var lastGuard = 0L
    /**
     * Counts every byte read over the connection's whole life, so the 16 MiB cap spans all
     * requests and packets together.
     */
    private var receivedBytes = 0
    private val watchdog: Thread
    /**
     * Counters and last-seen RTP fields, filled in by record() as packets arrive.
     */
    internal val diagnostics = JSONObject().put("packets", 0)

    init {
        // The host check and the authorized() callback run before a socket exists, and run again
        // just before connect().
        require(LanCamera.localHost(host)); authorized()
        socket = sockets.createSocket()
        // invokeImmediately makes an already-cancelled job close the socket at once; normal
        // completion (it == null) leaves it open.
        cancellationHandle = cancellationJob?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { if (it != null) runCatching { socket.close() } }
        require(LanCamera.localHost(host))
        try {
            authorized()
            // The 500 ms read timeout makes blocked reads return periodically, so readByte() can
            // recheck the deadline and the callback.
            socket.connect(InetSocketAddress(host, 554), 3000); socket.soTimeout = 500
            input = socket.getInputStream(); output = socket.getOutputStream()
        } catch (e: Exception) { cancellationHandle?.dispose(); socket.close(); throw e }
        // Closes the socket once the overall time budget has run out.
        watchdog = Thread { try { Thread.sleep(maxMs); socket.close() } catch (_: InterruptedException) {} }
            .apply { isDaemon = true; name = "camera-rtsp-deadline"; start() }
    }
    /**
     * authorized() may throw to abort any operation; past the deadline this throws CameraFailure.
     */
    private fun check() { authorized(); if (System.nanoTime() >= end) throw CameraFailure("Camera audio deadline exceeded.") }
    /**
     * A read timeout only triggers check() and loops, so a silent camera fails at the deadline or
     * when authorized() throws; end of stream and the 16 MiB cap fail at once.
     */
    private fun readByte(): Int {
        while (true) {
            if (System.nanoTime() - lastGuard > 100_000_000L) { check(); lastGuard = System.nanoTime() }
            if (System.nanoTime() >= end) throw CameraFailure("Camera audio deadline exceeded.")
            try { val value = input.read(); receivedBytes += 1
                if (receivedBytes > 16 * 1024 * 1024) throw CameraFailure("Camera stream exceeded the bounded transfer budget.")
                if (value < 0) throw CameraFailure("Camera closed its audio stream."); return value }
            catch (_: SocketTimeoutException) { check() }
        }
    }
    /**
     * Reads exactly size bytes; 0..65536 covers every 16-bit interleaved length.
     */
    private fun exact(size: Int) = require(size in 0..65536).run { ByteArray(size) { readByte().toByte() } }
    /**
     * Collects bytes up to '\n', optionally starting with a byte the caller has already read; 8192
     * bytes without a newline throw. ISO-8859-1 maps each byte to one char.
     */
    private fun line(first: Int? = null): String = ByteArrayOutputStream().run {
        first?.let { write(it) }
        while (size() < 8192) { val b = readByte(); if (b == '\n'.code) return toString("ISO-8859-1").trimEnd(*charArrayOf()); write(b) }
        throw CameraFailure("Oversized camera header.")
    }
    private fun response(): Response {
        var b = readByte(); var interleaved = 0
        // Skips interleaved binary packets that arrive ahead of the RTSP reply.
        while (b == '$'.code) { readByte(); exact((readByte() shl 8) or readByte()); require(++interleaved < 256); check(); b = readByte() }
        // For the status line "RTSP/1.0 200 OK", the second whitespace token gives 200.
        val status = line(b).split(*charArrayOf()).getOrNull(1)?.toIntOrNull() ?: throw CameraFailure("Invalid RTSP response.")
        val headers = linkedMapOf<String, String>(); var bytes = 0
        // Headers end at a blank line, with their text capped at 32768 chars in total; a colon at
        // index 0 or no colon at all fails, and a repeated name keeps the last value.
        while (true) { val current = line(); bytes += current.length; require(bytes <= 32768); if (current.isEmpty()) break
            val i = current.indexOf(':'); require(i > 0); headers[current.substring(0, i).lowercase()] = current.substring(i + 1).trim() }
        return Response(status, headers, exact(headers["content-length"]?.toIntOrNull()?.also { require(it in 0..65536) } ?: 0))
    }
    /**
     * A first 401 stores the challenge and resends once with digest auth. A 401 that comes after a
     * challenge is stored is returned to the caller unchanged.
     */
    fun request(method: String, uri: String = base, backchannel: Boolean = false, transport: String? = null): Response {
        check(); CameraAudio.control(base, uri)
        val started = System.currentTimeMillis(); var result = send(method, uri, backchannel, transport)
        if (result.status == 401 && challenge == null) {
            challenge = result.headers["www-authenticate"] ?: throw CameraFailure("Camera authentication unavailable.")
            check(); result = send(method, uri, backchannel, transport)
        }
        Outbound.record("" + host + ":554/stream2", method, "", status = result.status,
            startedAt = started)
        // The session id must match the regex before it is stored.
        if (result.status == 200) result.headers["session"]?.substringBefore(';')?.let { require(Regex("").matches(it)); session = it }
        return result
    }
    private fun send(method: String, uri: String, backchannel: Boolean, transport: String?): Response {
        val request = buildString {
        append(method).append(' ').append(uri).append("").append(++cseq).append("\r\nUser-Agent: CamClient\r\n")
        if (method == "PLAY") append("")
        if (method == "DESCRIBE") append("Accept: application/sdp\r\n")
        if (backchannel) append("Require: www.onvif.org/ver20/backchannel\r\n")
        session?.let { append("Session: $it\r\n") }; transport?.let { append("Transport: $it\r\n") }
        // Each authorized request uses a fresh, incremented nonce count in the digest header.
        challenge?.let { append("Authorization: ").append(CameraDigest.header(it, method, uri, username, password, ++nonceCount)).append("\r\n") }
            append("\r\n")
        }.toByteArray(Charsets.ISO_8859_1)
        output.write(request); output.flush()
        val answer = response()
        // A reply whose CSeq is not the one just sent fails the request, rather than being paired
        // with the wrong request.
        require(answer.headers["cseq"]?.toIntOrNull() == cseq) { "Unexpected RTSP response sequence." }
        return answer
    }
    fun describe(backchannel: Boolean = false): List<CameraAudio.Track> {
        val response = request("DESCRIBE", backchannel = backchannel)
        // For a backchannel DESCRIBE, these statuses mean the camera has no backchannel, so no
        // tracks are returned.
        if (backchannel && response.status in listOf(400, 404, 405, 501, 551)) return emptyList()
        if (response.status != 200) throw CameraFailure("Camera RTSP authentication or discovery failed.")
        require(response.headers["content-type"]?.substringBefore(';')?.trim() == "application/sdp")
        trackBase = response.headers["content-base"]?.let { CameraAudio.control(base, it) } ?: base
        val sdp = String(response.body, Charsets.UTF_8)
        // Takes the a=control value from the SDP's video media section; when it is null, setup()
        // skips the video SETUP.
        videoControl = sdp.replace("\r", "").split("").drop(1).firstOrNull { it.startsWith("video ") }
            ?.lines()?.firstOrNull { it.startsWith("a=control:") }?.substringAfter("a=control:")
        return CameraAudio.tracks(sdp)
    }
    /**
     * A non-backchannel setup with a video track first binds video to 0-1, which moves audio to
     * 2-3; the backchannel always uses 0-1. The reply must echo the same interleaved pair and
     * carry a session before PLAY is sent.
     */
    fun setup(track: CameraAudio.Track, backchannel: Boolean = false) {
        audioChannel = 0
        if (!backchannel && videoControl != null) {
            val video = request("SETUP", CameraAudio.control(trackBase, videoControl!!), transport = "RTP/AVP/TCP;unicast;interleaved=0-1")
            if (video.status != 200) throw CameraFailure("Camera refused its required combined media session.")
            audioChannel = 2
        }
        val channel = if (backchannel) 0 else audioChannel
        val setup = request("SETUP", CameraAudio.control(trackBase, track.control), backchannel,
            "RTP/AVP/TCP;unicast;interleaved=$channel-${channel + 1}")
        val responseTransport = setup.headers["transport"].orEmpty()
        if (setup.status != 200 || session == null ||
            !Regex("""interleaved=$channel-${channel + 1}(?:;|$)""").containsMatchIn(responseTransport))
            throw CameraFailure("Camera refused TCP audio transport.")
        if (request("PLAY", trackBase, backchannel).status != 200) throw CameraFailure("Camera refused audio playback.")
    }
    fun record(track: CameraAudio.Track, seconds: Int): ByteArray {
        require(track.supported && seconds in 1..30); setup(track)
        // Wrapped once, since the loop below reads single bytes.
        if (input !is BufferedInputStream) input = BufferedInputStream(input, 64 * 1024)
        // maximum counts bytes of 16-bit PCM: 5 s at 8000 Hz gives 80000.
        val out = ByteArrayOutputStream(); val maximum = seconds * track.rate * 2; var audioSource: List<Byte>? = null; var previousSequence: Int? = null; var nextTimestamp: Long? = null
        while (out.size() < maximum) {
            if (readByte() != '$'.code) throw CameraFailure("Unexpected camera stream data."); val channel = readByte(); val packet = exact((readByte() shl 8) or readByte())
            diagnostics.put("packets", diagnostics.optInt("packets") + 1).put("last_channel", channel).put("last_payload", packet.getOrNull(1)?.toInt()?.and(0x7f))
            // Frames on other channels, such as video or RTCP, are counted in diagnostics and then
            // dropped.
            if (channel != audioChannel) continue
            val payload = CameraAudio.payload(packet, track.payload) ?: continue
            // RTP header bytes 8..11 hold the SSRC; a different source mid-capture fails the clip.
            val source = packet.slice(8..11)
            if (audioSource != null && audioSource != source) throw CameraFailure("Audio source changed mid-capture.")
            val sequence = ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff)
            // The sequence must be the previous one plus 1 modulo 65536, so 0 is accepted after
            // 65535.
            previousSequence?.let { if (sequence != ((it + 1) and 0xffff)) throw CameraFailure("Camera audio packet loss; clip was discarded.") }
            previousSequence = sequence
            val timestamp = ByteBuffer.wrap(packet, 4, 4).int.toLong() and 0xffffffffL
            diagnostics.put("rtp_timestamp", timestamp).put("expected_timestamp", nextTimestamp).put("payload_bytes", payload.size)
            // Signed distance between the packet's RTP timestamp and the expected one, allowing for 32-bit wrap.
            val overlap = nextTimestamp?.takeIf { timestamp != it }?.let { (timestamp - it) and 0xffffffffL }?.let { if (it > 0x7fffffffL) it - 0x100000000L else it }
            val trim = if (overlap == null) 0 else {
                // At 8000 Hz, jumps beyond 2000 ticks fail; an overlap as large as the whole
                // payload also fails.
                if (abs(overlap) > track.rate / 4 || (overlap < 0 && -overlap >= payload.size))
                    throw CameraFailure("Camera audio timing discontinuity exceeds the bounded jitter window; clip was discarded.")
                if (overlap > 0L) {
                    val insertedSamples = overlap.toInt()
                    val totalInserted = diagnostics.optInt("inserted_silence_samples") + insertedSamples
                    // maximum/8 samples is a quarter of the clip's maximum/2 samples; silence is
                    // written as zero bytes, 2 per sample, clipped to the space left.
                    if (totalInserted > maximum / 8) throw CameraFailure("Camera audio timing gaps exceed 25 percent; clip was discarded.")
                    diagnostics.put("inserted_silence_samples", totalInserted)
                    out.write(ByteArray(minOf(insertedSamples * 2, maximum - out.size()))); 0
                } else (-overlap).toInt().also { diagnostics.put("trimmed_overlap_samples", diagnostics.optInt("trimmed_overlap_samples") + it) }
            }
            // The timestamp advances by one tick per payload byte, masked to 32 bits.
            nextTimestamp = (timestamp + payload.size) and 0xffffffffL
            val audio = CameraAudio.pcm(if (trim > 0) payload.copyOfRange(trim, payload.size) else payload, track.codec)
            out.write(audio, 0, minOf(audio.size, maximum - out.size())); audioSource = source
        }
        // A final check, so a deadline or authorization failure during the last packet still
        // throws.
        check(); return out.toByteArray()
    }
    fun talk(track: CameraAudio.Track, pcm: ByteArray) {
        // The PCM must be an even byte count between 320 and 480000.
        require(track.supported && pcm.size in 320..480000 && pcm.size % 2 == 0); setup(track, true)
        if (track.codec != "PCMA") throw CameraFailure("Backchannel codec not implemented.")
        val encoded = CameraAudio.alaw(pcm); val ssrc = SecureRandom().nextInt(); var timestamp = 0L; var seq = 0
        // Each block of 160 bytes or fewer gets a 12-byte RTP header (0x80 for version 2, then
        // payload type, sequence, timestamp and SSRC), with the timestamp advancing by the block
        // size.
        encoded.toList().chunked(160).forEach { block ->
            check(); val payload = ByteBuffer.allocate(12 + block.size).put(0x80.toByte()).put(track.payload.toByte())
                .putShort(seq.toShort()).putInt(timestamp.toInt()).putInt(ssrc).put(block.toByteArray()).array()
            // Framed as interleaved channel 0 with a big-endian 16-bit length.
            output.write(byteArrayOf('$'.code.toByte(), 0, (payload.size shr 8).toByte(), payload.size.toByte())); output.write(payload); output.flush()
            timestamp += block.size; Thread.sleep(20); seq++
        }
    }
    /**
     * Interrupting the watchdog ends its sleep, so it does not close the socket later; failures
     * while closing the socket are ignored.
     */
    override fun close() { cancellationHandle?.dispose(); watchdog.interrupt(); runCatching { socket.close() } }
}
