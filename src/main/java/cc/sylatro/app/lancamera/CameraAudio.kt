/*
 * Parses SDP audio sections into Track records, resolves their control URLs, and turns RTP packets
 * into PCM, A-law, WAV or a level summary. A caller runs tracks() on the DESCRIBE body and
 * control() on each Track.control. Packets go through payload(), then pcm(), then signal() or
 * wav(), and outgoing PCM goes through alaw(). manifest() turns both track lists into a JSON
 * report whose verification flags are always false. The object holds no state, so calls can come
 * in any order.
 */
package cc.sylatro.app.lancamera

import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object CameraAudio {
    data class Track(val payload: Int, val codec: String, val rate: Int, val channels: Int,
        val control: String, val direction: String, val protocol: String = ""
    ) {
        /**
         * Input needs mono audio at 8 or 16 kHz with protocol left at its default. Output is
         * narrower and accepts only PCMA at 8000 Hz mono.
         */
        val supported: Boolean get() = codec in setOf("PCMA", "") && rate in setOf(8000, 16000) && channels == 1 && protocol == ""
        val outputSupported: Boolean get() = codec == "PCMA" && rate == 8000 && channels == 1 && protocol == ""
        /**
         * In "implemented", sendonly tracks are judged by outputSupported, inactive tracks are
         * always false, and every other direction uses supported.
         */
        fun json(): JSONObject = JSONObject().put("codec", codec).put("sample_rate_hz", rate)
            .put("channels", channels).put("direction", direction).put("transport", protocol)
            .put("implemented", if (direction == "sendonly") outputSupported else direction != "inactive" && supported)
    }

    fun tracks(sdp: String): List<Track> {
        // Input longer than 65,536 characters throws IllegalArgumentException before any parsing.
        require(sdp.length <= 65_536)
        val out = mutableListOf<Track>()
        // The first direction attribute in the session part becomes the default for media sections
        // that set none, and recvonly is used if there is none at all.
        val sessionDirection = sdp.replace("\r", "").substringBefore("").lines()
            .firstOrNull { it in setOf("a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive") }
            ?.substringAfter("") ?: "recvonly"
        sdp.replace("\r", "").split("").drop(1).forEach { section ->
            val lines = section.lines(); val header = lines.first().trim().split(Regex(""))
            // Only sections whose header has at least four fields and whose media type is audio
            // are kept.
            if (header.size < 4 || header[0] != "audio") return@forEach
            // A section with no a=control line is skipped, because its track could not be
            // addressed later.
            val control = lines.firstOrNull { it.startsWith("a=control:") }?.substringAfter("a=control:") ?: return@forEach
            val direction = lines.firstOrNull { it in setOf("a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive") }
                ?.substringAfter("") ?: sessionDirection
            val protocol = header[2].take(32)
            // Each format field from the fourth on that parses to 0..127 gives one Track, and
            // non-numeric fields are dropped.
            header.drop(3).mapNotNull { it.toIntOrNull()?.takeIf { value -> value in 0..127 } }.forEach { payload ->
                val parts = lines.firstOrNull { it.startsWith("a=rtpmap:$payload ") }
                    ?.substringAfter(' ')?.split(*charArrayOf())
                val codec = parts?.getOrNull(0)?.uppercase() ?: when (payload) { 0 -> ""; 8 -> "PCMA"; else -> "UNKNOWN" }
                // A missing or unparseable rate falls back to 8000 and channels to 1, so
                // "PCMA/8000" gives one channel.
                val rate = parts?.getOrNull(1)?.toIntOrNull() ?: 8_000
                val channels = parts?.getOrNull(2)?.toIntOrNull() ?: 1
                out += Track(payload, codec.take(64), rate, channels, control, direction, protocol)
            }
        }
        // At most the first 32 tracks are returned, in SDP order.
        return out.take(32)
    }

    fun control(base: String, value: String): String {
        // Blank values, values over 1024 characters, control characters and backslashes throw.
        require(value.isNotBlank() && value.length <= 1024 && value.none { it < ' ' || it == '\\' })
        val baseUri = URI(base)
        // The trailing slash makes relative values nest under the base. "track1" against
        // ".../stream" becomes ".../stream/track1", where plain URI resolution would replace
        // "stream".
        val resolved = if (value.startsWith("")) URI(value) else URI(base.trimEnd(*charArrayOf()) + "/").resolve(value)
        // The result must keep the base host, use port 554 or no port, and carry no user info or
        // fragment, or else it throws.
        require(resolved.scheme == "" && resolved.host == baseUri.host && (resolved.port == -1 || resolved.port == 554) &&
            resolved.rawUserInfo == null && resolved.rawFragment == null)
        return resolved.toASCIIString()
    }

    // Strips the RTP header (CSRCs, extension, padding) and returns the payload, or null if it does not match.
    fun payload(packet: ByteArray, expected: Int): ByteArray? {
        // The version bits must be 2, and the 0x7f mask ignores the marker bit when the payload
        // type is compared.
        if (packet.size < 12 || packet[0].toInt() and 0xc0 != 0x80 || packet[1].toInt() and 0x7f != expected) return null
        // The CSRC count is in the low four bits, at 4 bytes each, so CC=2 moves the offset to 20.
        var offset = 12 + 4 * (packet[0].toInt() and 0x0f)
        if (offset > packet.size) return null
        if (packet[0].toInt() and 0x10 != 0) {
            if (offset + 4 > packet.size) return null
            // The extension length is read from bytes 2-3 as 32-bit words, and the 4-byte
            // extension header is skipped as well.
            val words = ((packet[offset + 2].toInt() and 0xff) shl 8) or (packet[offset + 3].toInt() and 0xff)
            offset += 4 + 4 * words
        }
        var end = packet.size
        if (packet[0].toInt() and 0x20 != 0) {
            val padding = packet.last().toInt() and 0xff
            // A padding flag with a zero count in the last byte is rejected.
            if (padding == 0) return null
            end -= padding
        }
        // The packet is rejected when the header runs past the data or the padding is larger than
        // the packet.
        if (offset > end || end > packet.size) return null
        return packet.copyOfRange(offset, end)
    }

    // G.711 decoding to 16-bit little-endian PCM.
    fun pcm(bytes: ByteArray, codec: String): ByteArray {
        require(codec in setOf("PCMA", ""))
        val output = ByteBuffer.allocate(bytes.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (value in bytes) output.putShort(if (codec == "PCMA") {
            // XOR with 0x55 yields a sign bit, a 3-bit exponent and a 4-bit mantissa, and a set
            // sign bit means positive. For 0xD5, x=0x80 and magnitude 8, so the sample is +8.
            val x = (value.toInt() and 0xff) xor 0x55
            val exponent = (x and 0x70) shr 4
            val mantissa = (x and 0x0f) shl 4
            val magnitude = (mantissa + (if (exponent == 0) 8 else 0x108) shl if (exponent > 1) exponent - 1 else 0)
            (if (x and 0x80 != 0) magnitude else -magnitude).toShort()
        } else {
            // This branch complements the byte and removes the 0x84 bias. For 0xFF, x=0 and
            // magnitude 0x84, which decodes to 0.
            val x = (value.toInt().inv()) and 0xff
            val magnitude = ((((x and 0x0f) shl 3) + 0x84) shl ((x and 0x70) shr 4))
            (if (x and 0x80 != 0) 0x84 - magnitude else magnitude - 0x84).toShort()
        })
        return output.array()
    }

    // Encodes 16-bit little-endian PCM to G.711 A-law.
    fun alaw(pcm: ByteArray): ByteArray {
        require(pcm.size % 2 == 0)
        val input = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        return ByteArray(pcm.size / 2) {
            val sign: Int
            var value = input.short.toInt()
            // Negative samples become -value-1, so -32768 maps to 32767 and stays in range.
            if (value >= 0) { sign = 0x80; } else { sign = 0; value = -value - 1 }
            value = value.coerceAtMost(32_767)
            // For 1000, the top bit is bit 9, so the exponent is 2 and the mantissa is (1000 shr
            // 5) and 15 = 15. The byte is 0xAF xor 0x55 = 0xFA, which pcm() decodes as 1008.
            val exponent = if (value < 256) 0 else 24 - Integer.numberOfLeadingZeros(value)
            val mantissa = if (exponent == 0) value shr 4 else (value shr (exponent + 3)) and 0x0f
            ((sign or (exponent shl 4) or mantissa) xor 0x55).toByte()
        }
    }

    // Wraps mono 16-bit PCM in a 44-byte WAV header.
    fun wav(pcm: ByteArray, rate: Int = 8_000): ByteArray =
        ByteBuffer.allocate(pcm.size + 44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is the file length minus 8. The fields are format 1, one channel, byte
            // rate rate*2, block align 2 and 16 bits per sample.
            put("RIFF".toByteArray()); putInt(pcm.size + 36); put("".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2)
            putShort(2); putShort(16); put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()

    fun signal(pcm: ByteArray): JSONObject {
        var peak = 0; var above = 0; var sum = 0.0
        val input = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        // Samples with magnitude above 16 count as above silence, squares are summed for RMS, and
        // a trailing odd byte is ignored.
        while (input.remaining() >= 2) { val value = input.short.toInt(); peak = maxOf(peak, abs(value)); if (abs(value) > 16) above++; sum += value.toDouble() * value }
        val samples = pcm.size / 2
        return JSONObject().put("peak_pcm", peak)
            .put("", if (samples == 0) 0.0 else sqrt(sum / samples))
            .put("above_silence_samples", above).put("room_sound_verified", false)
            .put("note", "Decodable audio is not proof of microphone pickup. Low-level G.711 silence and muted sources can decode successfully.")
    }

    /**
     * audio_in counts as implemented only for a supported recvonly or sendrecv track. audio_out
     * looks at sendonly back tracks only, and checked is copied through unchanged.
     */
    fun manifest(tracks: List<Track>, back: List<Track>, checked: Long): JSONObject = JSONObject()
        .put("checked_at", checked)
        .put("probe", "RTSP DESCRIBE only; no recording or speaker playback")
        .put("audio_in", JSONObject().put("state", if (tracks.isEmpty()) "not_advertised" else "advertised")
            .put("tracks", JSONArray(tracks.map(Track::json)))
            .put("implemented", tracks.any { it.supported && it.direction in setOf("recvonly", "sendrecv") })
            .put("verified_capture", false))
        .put("audio_out", JSONObject().put("state", if (back.any { it.direction == "sendonly" }) "advertised" else "not_advertised")
            .put("tracks", JSONArray(back.filter { it.direction == "sendonly" }.map(Track::json)))
            .put("implemented", back.any { it.outputSupported && it.direction == "sendonly" })
            .put("audibly_verified", false)
            .put("tapo_proprietary", "Requires separate Tapo talk enrollment with authorized cloud password; RTSP absence does not imply no physical speaker."))
}
