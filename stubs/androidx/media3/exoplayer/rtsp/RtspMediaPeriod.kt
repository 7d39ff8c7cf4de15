// Part of the stand-in for media3-exoplayer-rtsp (see RtspMediaSource): the period of one camera stream. It runs
// the RTSP session on its own thread (OPTIONS, DESCRIBE, SETUP of the video track over interleaved TCP, PLAY),
// takes the H.264 format from the session description's sprop-parameter-sets (or from the first in-band SPS and
// PPS), depacketises the RTP video (RFC 6184: single NAL units, STAP-A, FU-A) into access units and queues them
// for the player's video renderer as Annex B samples, timed from the RTP clock.
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.CodecSpecificDataUtil
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util
import androidx.media3.container.NalUnitUtil
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import javax.net.SocketFactory

internal class RtspMediaPeriod(
    private val uri: Uri,
    private val sockets: SocketFactory,
    private val timeoutMs: Long,
    allocator: Allocator,
) : MediaPeriod {
    private val queue = SampleQueue.createWithoutDrm(allocator)
    @Volatile private var error: IOException? = null
    @Volatile private var released = false
    @Volatile private var session: Session? = null
    private var tracks: TrackGroupArray? = null
    private var thread: Thread? = null

    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        val handler = Util.createHandlerForCurrentLooper()
        thread = Thread({
            try {
                Session().also { session = it }.run { format ->
                    handler.post {
                        if (!released) {
                            tracks = TrackGroupArray(TrackGroup(format))
                            callback.onPrepared(this)
                        }
                    }
                }
            } catch (e: IOException) {
                if (!released) error = e
            }
        }, "rtsp-period").apply { isDaemon = true; start() }
    }

    override fun maybeThrowPrepareError() {
        if (tracks == null) error?.let { throw it }
    }

    override fun getTrackGroups(): TrackGroupArray = tracks ?: TrackGroupArray.EMPTY

    override fun selectTracks(
        selections: Array<out ExoTrackSelection?>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<SampleStream?>,
        streamResetFlags: BooleanArray,
        positionUs: Long,
    ): Long {
        for (i in selections.indices) {
            if (selections[i] == null || !mayRetainStreamFlags[i]) streams[i] = null
            if (selections[i] != null && streams[i] == null) {
                streams[i] = Video()
                streamResetFlags[i] = true
            }
        }
        return positionUs
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) = queue.discardTo(positionUs, toKeyframe, true)

    override fun readDiscontinuity(): Long = C.TIME_UNSET

    /** A live camera stream is not sought: playback goes on where it is. */
    override fun seekToUs(positionUs: Long): Long = positionUs

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long = positionUs

    override fun getBufferedPositionUs(): Long = queue.largestQueuedTimestampUs.coerceAtLeast(0)

    override fun getNextLoadPositionUs(): Long = if (isLoading) bufferedPositionUs else C.TIME_END_OF_SOURCE

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean = isLoading

    override fun isLoading(): Boolean = !released && error == null

    override fun reevaluateBuffer(positionUs: Long) {}

    /** Ends the session (TEARDOWN, then the connection closes) and frees the queued samples. */
    fun release() {
        released = true
        session?.close()
        thread?.join(1_000)
        queue.release()
    }

    /** The video track's samples, as the renderer reads them. */
    private inner class Video : SampleStream {
        override fun isReady(): Boolean = queue.isReady(false)

        override fun maybeThrowError() {
            error?.let { throw it }
        }

        override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int =
            queue.read(formatHolder, buffer, readFlags, false)

        override fun skipData(positionUs: Long): Int = queue.getSkipCount(positionUs, false).also(queue::skip)
    }

    /** One RTSP session on its own connection: the requests up to PLAY, then the video it receives. */
    private inner class Session {
        private val socket: Socket = sockets.createSocket()
        private lateinit var input: DataInputStream
        private lateinit var out: OutputStream
        private var cseq = 0
        private var challenge: String? = null
        private var id: String? = null
        private var url = ""
        private val credentials = uri.encodedUserInfo?.split(':', limit = 2)?.map(Uri::decode)?.takeIf { it.size == 2 }

        // The video track as DESCRIBE gave it.
        private var payloadType = -1
        private var clockRate = 90_000L
        private var sps: ByteArray? = null
        private var pps: ByteArray? = null
        private var format: Format? = null
        private lateinit var prepared: (Format) -> Unit

        // The access unit being gathered: its RTP timestamp, NAL units and any FU-A fragment.
        private val units = ArrayList<ByteArray>()
        private var unitTime = -1L
        private var firstTime = -1L
        private var fragment: ByteArrayOutputStream? = null

        /** A reply: status code and line, headers by lower-case name, body. */
        private inner class Reply(val line: String, val headers: Map<String, String>, val body: String) {
            val status = line.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
        }

        fun run(prepared: (Format) -> Unit) {
            this.prepared = prepared
            val host = uri.host ?: throw IOException("No RTSP host")
            val port = if (uri.port > 0) uri.port else 554
            url = uri.buildUpon().encodedAuthority("$host:$port").build().toString()
            if (released) throw IOException("RTSP session released")
            socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
            socket.soTimeout = timeoutMs.toInt()
            input = DataInputStream(socket.getInputStream().buffered())
            out = socket.getOutputStream()
            request("OPTIONS", url)
            val described = request("DESCRIBE", url, "Accept: application/sdp\r\n")
            val base = described.headers["content-base"] ?: described.headers["content-location"] ?: url
            val control = describe(described.body)
            val track = if (control.startsWith("rtsp://")) control else base.trimEnd('/') + "/" + control
            val setup = request("SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n")
            id = setup.headers["session"]?.substringBefore(';')?.trim()
                ?: throw IOException("RTSP SETUP gave no session")
            request("PLAY", base, "Range: npt=0.000-\r\n")
            publish()
            receive()
        }

        /** Reads the video track from the session description; returns its control URL. */
        private fun describe(sdp: String): String {
            val video = sdp.split(Regex("\r?\n(?=m=)")).firstOrNull { it.startsWith("m=video") }
                ?: throw IOException("The camera's stream has no video track")
            payloadType = video.substringBefore('\n').trim().split(' ').getOrNull(3)?.toIntOrNull() ?: -1
            val attributes = video.lines().map { it.trim() }.filter { it.startsWith("a=") }.map { it.substring(2) }
            val rtpmap = attributes.firstOrNull { it.startsWith("rtpmap:$payloadType ") }.orEmpty()
            if (!rtpmap.substringAfter(' ').startsWith("H264/", ignoreCase = true))
                throw IOException("The camera's video is not H.264: $rtpmap")
            clockRate = rtpmap.substringAfter('/').substringBefore('/').toLongOrNull() ?: 90_000L
            val fmtp = attributes.firstOrNull { it.startsWith("fmtp:$payloadType ") }.orEmpty().substringAfter(' ')
                .split(';').associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=', "").trim() }
            fmtp["sprop-parameter-sets"]?.split(',')?.filter { it.isNotEmpty() }
                ?.forEach { nal(Base64.getDecoder().decode(it), queued = false) }
            return attributes.firstOrNull { it.startsWith("control:") }?.substringAfter(':')?.trim() ?: ""
        }

        /** Sends one request and reads its reply, answering a Digest challenge once; throws unless 200. */
        private fun request(method: String, target: String, headers: String = ""): Reply {
            for (attempt in 0..1) {
                val auth = challenge?.let { c ->
                    credentials?.let { "Authorization: ${digest(c, method, target, it[0], it[1])}\r\n" }
                }
                val text = "$method $target RTSP/1.0\r\nCSeq: ${++cseq}\r\n$headers" +
                    id?.let { "Session: $it\r\n" }.orEmpty() + auth.orEmpty() + "\r\n"
                synchronized(socket) {
                    out.write(text.toByteArray(Charsets.ISO_8859_1))
                    out.flush()
                }
                val reply = reply()
                val asked = reply.headers["www-authenticate"]
                if (reply.status == 401 && attempt == 0 && asked != null && credentials != null && challenge == null) {
                    challenge = asked
                    continue
                }
                if (reply.status != 200) throw IOException("RTSP $method failed: ${reply.line}")
                return reply
            }
            throw IOException("RTSP $method was refused")
        }

        /** The next reply on the connection; interleaved data before it is skipped. */
        private fun reply(): Reply {
            while (true) {
                val first = input.read()
                if (first < 0) throw IOException("RTSP connection closed")
                if (first == '$'.code) {
                    input.readUnsignedByte()
                    input.skipBytes(input.readUnsignedShort())
                    continue
                }
                return replyAfter(first.toChar())
            }
        }

        private fun replyAfter(first: Char): Reply {
            val line = first + line()
            val headers = HashMap<String, String>()
            while (true) {
                val h = line()
                if (h.isEmpty()) break
                headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
            }
            val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also(input::readFully)
            return Reply(line, headers, String(body, Charsets.ISO_8859_1))
        }

        private fun line(): String {
            val b = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0) throw IOException("RTSP connection closed")
                if (c == '\n'.code) return b.toString().trimEnd('\r')
                b.append(c.toChar())
            }
        }

        /** Reads the interleaved stream until the connection ends: RTP on channel 0 is the video. */
        private fun receive() {
            while (!released) {
                val first = input.read()
                if (first < 0) throw IOException("RTSP connection closed")
                if (first != '$'.code) {
                    replyAfter(first.toChar())
                    continue
                }
                val channel = input.readUnsignedByte()
                val packet = ByteArray(input.readUnsignedShort()).also(input::readFully)
                if (channel == 0) rtp(packet)
            }
        }

        /** One RTP packet of the H.264 payload format (RFC 6184, packetization-mode 0 or 1). */
        private fun rtp(p: ByteArray) {
            if (p.size < 12 || (p[0].toInt() shr 6) and 3 != 2 || p[1].toInt() and 0x7F != payloadType) return
            val time = ((p[4].toLong() and 0xFF) shl 24) or ((p[5].toLong() and 0xFF) shl 16) or
                ((p[6].toLong() and 0xFF) shl 8) or (p[7].toLong() and 0xFF)
            var at = 12 + 4 * (p[0].toInt() and 0x0F)
            if (p[0].toInt() and 0x10 != 0 && at + 4 <= p.size) at += 4 + 4 * u16(p, at + 2)
            val end = p.size - if (p[0].toInt() and 0x20 != 0) p[p.size - 1].toInt() and 0xFF else 0
            if (at >= end) return
            if (time != unitTime) flush()
            unitTime = time
            when (p[at].toInt() and 0x1F) {
                in 1..23 -> nal(p.copyOfRange(at, end))
                24 -> { // STAP-A: 16-bit sizes, each before its NAL unit
                    var i = at + 1
                    while (i + 2 <= end) {
                        val n = u16(p, i)
                        i += 2
                        if (n == 0 || i + n > end) break
                        nal(p.copyOfRange(i, i + n))
                        i += n
                    }
                }
                28 -> if (at + 2 <= end) { // FU-A: the NAL header is rebuilt from the indicator and FU header
                    val header = p[at + 1].toInt()
                    if (header and 0x80 != 0)
                        fragment = ByteArrayOutputStream().apply { write((p[at].toInt() and 0xE0) or (header and 0x1F)) }
                    fragment?.write(p, at + 2, end - at - 2)
                    if (header and 0x40 != 0) fragment?.let { nal(it.toByteArray()) }.also { fragment = null }
                }
            }
            if (p[1].toInt() and 0x80 != 0) flush()
        }

        private fun u16(p: ByteArray, i: Int) = ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF)

        /** A NAL unit: a parameter set is kept for the format; all go into the access unit when [queued]. */
        private fun nal(n: ByteArray, queued: Boolean = true) {
            if (n.isEmpty()) return
            when (n[0].toInt() and 0x1F) {
                7 -> sps = n
                8 -> pps = n
            }
            if (queued) units += n
        }

        /** The gathered access unit as one sample, once the format is known; the first one times zero. */
        private fun flush() {
            if (units.isEmpty()) return
            val unit = units.toList()
            units.clear()
            if (format == null) publish()
            if (format == null) return
            if (firstTime < 0) firstTime = unitTime
            val timeUs = ((unitTime - firstTime) and 0xFFFFFFFFL) * 1_000_000 / clockRate
            val data = ByteArrayOutputStream()
            unit.forEach { data.write(NalUnitUtil.NAL_START_CODE); data.write(it) }
            val bytes = data.toByteArray()
            val key = unit.any { it[0].toInt() and 0x1F == 5 }
            queue.sampleData(ParsableByteArray(bytes), bytes.size)
            queue.sampleMetadata(timeUs, if (key) C.BUFFER_FLAG_KEY_FRAME else 0, bytes.size, 0, null)
        }

        /** Gives the queue and the player the video format once the SPS and PPS are known. */
        private fun publish() {
            if (format != null) return
            val s = sps ?: return
            val p = pps ?: return
            val info = NalUnitUtil.parseSpsNalUnit(s, 0, s.size)
            val f = Format.Builder()
                .setId("0")
                .setSampleMimeType(MimeTypes.VIDEO_H264)
                .setCodecs(
                    CodecSpecificDataUtil.buildAvcCodecString(
                        info.profileIdc, info.constraintsFlagsAndReservedZero2Bits, info.levelIdc,
                    ),
                )
                .setWidth(info.width)
                .setHeight(info.height)
                .setPixelWidthHeightRatio(info.pixelWidthHeightRatio)
                .setInitializationData(listOf(NalUnitUtil.NAL_START_CODE + s, NalUnitUtil.NAL_START_CODE + p))
                .build()
            format = f
            queue.format(f)
            prepared(f)
        }

        /** TEARDOWN when the session is playing, then the connection closes (which ends [receive]). */
        fun close() {
            runCatching {
                if (id != null) synchronized(socket) {
                    val text = "TEARDOWN $url RTSP/1.0\r\nCSeq: ${++cseq}\r\nSession: $id\r\n\r\n"
                    out.write(text.toByteArray(Charsets.ISO_8859_1))
                    out.flush()
                }
            }
            runCatching { socket.close() }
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
            val nc = "%08x".format(cseq)
            val response = if (qop == null) md5("$ha1:$nonce:$ha2") else md5("$ha1:$nonce:$nc:$cnonce:auth:$ha2")
            return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\"" +
                (if (qop == null) "" else ", qop=auth, nc=$nc, cnonce=\"$cnonce\"")
        }
    }
}
