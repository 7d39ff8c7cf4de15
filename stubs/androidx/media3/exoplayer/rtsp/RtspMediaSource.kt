// Stand-in for androidx.media3.exoplayer.rtsp.RtspMediaSource (media3-exoplayer-rtsp, not served on
// Maven Central): the Factory members the app calls. Its source opens the RTSP session as the real
// one starts it (OPTIONS and DESCRIBE over the given socket factory, within the timeout, on the
// URI's host and port, answering a Digest challenge with the URI's user info) but has no RTP
// depacketiser to feed the player: once the camera answered it reports that playback is not
// available, and a camera that doesn't answer fails as in the real one.
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import java.io.IOException
import java.net.InetSocketAddress
import javax.net.SocketFactory

class RtspMediaSource private constructor(
    private val item: MediaItem,
    private val sockets: SocketFactory,
    private val timeoutMs: Long,
) : BaseMediaSource() {

    class Factory {
        private var sockets: SocketFactory = SocketFactory.getDefault()
        private var timeoutMs = 8_000L

        fun setSocketFactory(socketFactory: SocketFactory): Factory = apply { sockets = socketFactory }

        /** Interleaved RTP over the RTSP connection is the only transport this stand-in speaks. */
        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = this

        fun setTimeoutMs(timeoutMs: Long): Factory = apply { this.timeoutMs = timeoutMs }

        fun createMediaSource(mediaItem: MediaItem): RtspMediaSource = RtspMediaSource(mediaItem, sockets, timeoutMs)
    }

    @Volatile private var error: IOException? = null
    private var thread: Thread? = null

    override fun getMediaItem(): MediaItem = item

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        val uri = item.localConfiguration?.uri ?: Uri.EMPTY
        thread = Thread({
            error = try {
                describe(uri)
                IOException("RTSP playback is not available in this build (RTSP stand-in)")
            } catch (e: IOException) {
                e
            }
        }, "rtsp-stand-in").apply { isDaemon = true; start() }
    }

    /** OPTIONS then DESCRIBE; throws when the server doesn't answer 200 within the timeout. */
    private fun describe(uri: Uri) {
        val host = uri.host ?: throw IOException("No RTSP host")
        val port = if (uri.port > 0) uri.port else 554
        val plain = uri.buildUpon().encodedAuthority("$host:$port").build().toString()
        sockets.createSocket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
            socket.soTimeout = timeoutMs.toInt()
            val out = socket.getOutputStream()
            val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            var cseq = 0
            var challenge: String? = null
            /** Sends one request; its status line, with any Digest challenge kept. */
            fun exchange(method: String, auth: String?): String {
                val authorization = auth?.let { "Authorization: $it\r\n" }.orEmpty()
                out.write("$method $plain RTSP/1.0\r\nCSeq: ${++cseq}\r\nAccept: application/sdp\r\n$authorization\r\n".toByteArray(Charsets.ISO_8859_1))
                out.flush()
                val status = input.readLine() ?: throw IOException("RTSP connection closed")
                var length = 0
                while (true) {
                    val line = input.readLine() ?: break
                    if (line.isEmpty()) break
                    if (line.startsWith("Content-Length:", ignoreCase = true)) length = line.substringAfter(':').trim().toIntOrNull() ?: 0
                    if (line.startsWith("WWW-Authenticate:", ignoreCase = true)) challenge = line.substringAfter(':').trim()
                }
                if (length > 0) input.skip(length.toLong())
                return status
            }
            fun ok(status: String) = status.split(' ').getOrNull(1) == "200"
            exchange("OPTIONS", null).let { if (!ok(it)) throw IOException("RTSP OPTIONS failed: $it") }
            var status = exchange("DESCRIBE", null)
            // The URI's user info answers a Digest challenge, as the real source does.
            val credentials = uri.encodedUserInfo?.split(':', limit = 2)?.map(Uri::decode)
            val asked = challenge
            if (!ok(status) && asked != null && credentials?.size == 2)
                status = exchange("DESCRIBE", digest(asked, "DESCRIBE", plain, credentials[0], credentials[1]))
            if (!ok(status)) throw IOException("RTSP DESCRIBE failed: $status")
        }
    }

    /** An RFC 2617 Digest answer (MD5, with or without qop=auth) for [challenge]. */
    private fun digest(challenge: String, method: String, uri: String, user: String, password: String): String {
        val fields = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""").findAll(challenge)
            .associate { it.groupValues[1].lowercase() to (it.groups[2]?.value ?: it.groupValues[3]) }
        fun md5(s: String) = java.security.MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        val realm = fields["realm"].orEmpty()
        val nonce = fields["nonce"].orEmpty()
        val ha1 = md5("$user:$realm:$password")
        val ha2 = md5("$method:$uri")
        val qop = fields["qop"]?.split(',')?.map { it.trim() }?.takeIf { "auth" in it }
        val cnonce = java.util.UUID.randomUUID().toString().replace("-", "")
        val response = if (qop == null) md5("$ha1:$nonce:$ha2") else md5("$ha1:$nonce:00000001:$cnonce:auth:$ha2")
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\"" +
            (if (qop == null) "" else ", qop=auth, nc=00000001, cnonce=\"$cnonce\"")
    }

    override fun maybeThrowSourceInfoRefreshError() {
        error?.let { throw it }
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw IllegalStateException("No RTSP timeline")

    override fun releasePeriod(mediaPeriod: MediaPeriod) {}

    override fun releaseSourceInternal() {
        thread?.interrupt()
        thread = null
    }
}
