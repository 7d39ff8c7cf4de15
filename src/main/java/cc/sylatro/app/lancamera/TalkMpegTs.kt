/*
 * Packs audio chunks into 188-byte MPEG transport stream packets. header returns two fixed
 * sections, each ending in a CRC from crc. audio wraps one chunk in a PES header that carries a
 * 33-bit PTS. Both go through packets, which keeps a 4-bit continuity counter per PID in this
 * instance, so counters carry across calls and a new instance starts each PID at 0.
 */
package cc.sylatro.app.lancamera

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.min

class TalkMpegTs {
    private val counters = mutableMapOf<Int, Int>()

    fun header(): ByteArray =
        psi(0x0000, byteArrayOf(0, 1, 0xc3.toByte(), 0, 0xe0.toByte(), 0x20)) +
            psi(
                0x0020,
                byteArrayOf(0, 1, 0xc3.toByte(), 0, 0xe1.toByte(), 0x00, 0xf0.toByte(), 0),
            )

    fun audio(alaw: ByteArray, pts: Long): ByteArray {
        // The upper bound keeps the PES length field, 8 plus the chunk size, within its 16 bits.
        require(alaw.size in 1..8000)
        val pes = byteArrayOf(0, 0, 1, 0xc0.toByte()) +
            short(3 + 5 + alaw.size) +
            byteArrayOf(0x80.toByte(), 0x80.toByte(), 5) +
            ptsField(pts.coerceIn(0, 0x1ffffffffL))
        return packets(0x0040, pes + alaw, true)
    }

    private fun psi(pid: Int, body: ByteArray): ByteArray {
        val section = body + ByteBuffer.allocate(4).putInt(crc(body)).array()
        return packets(pid, pointer() + section, true)
    }

    private fun packets(pid: Int, payload: ByteArray, unit: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        var offset = 0
        while (offset < payload.size) {
            val take = min(184, payload.size - offset)
            val packet = ByteArray(188) { 0xff.toByte() }
            val current = counters.getOrDefault(pid, 0)
            counters[pid] = (current + 1) and 0x0f
            packet[0] = 0x47
            packet[1] = ((if (unit && offset == 0) 0x40 else 0) or (pid shr 8)).toByte()
            packet[2] = pid.toByte()
            // A short payload gets a stuffed adaptation field. For take 100, byte 4 is 83, byte 5
            // is the zero flags byte, bytes 6 to 87 stay 0xff and the payload fills 88 to 187. At
            // take 183 the field is just its zero length byte.
            val body = if (take == 184) {
                packet[3] = (0x10 or current).toByte()
                4
            } else {
                packet[3] = (0x30 or current).toByte()
                packet[4] = (183 - take).toByte()
                if (take < 183) packet[5] = 0
                188 - take
            }
            payload.copyInto(packet, body, offset, offset + take)
            out.write(packet)
            offset += take
        }
        return out.toByteArray()
    }

    /**
     * MSB-first CRC starting from all ones with no final inversion; psi appends it big-endian.
     */
    private fun crc(bytes: ByteArray): Int {
        var value = -1
        bytes.forEach { byte ->
            value = value xor ((byte.toInt() and 0xff) shl 24)
            repeat(8) {
                value = if (value < 0) (value shl 1) xor 0x04c11db7 else (value shl 1)
            }
        }
        return value
    }

    private fun short(value: Int): ByteArray = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun pointer(): ByteArray = byteArrayOf(0)

    private fun ptsField(value: Long): ByteArray = byteArrayOf(
        (0x21L or ((value shr 29) and 0x0e)).toByte(),
        (value shr 22).toByte(),
        (0x01L or ((value shr 14) and 0xfe)).toByte(),
        (value shr 7).toByte(),
        (0x01L or ((value shl 1) and 0xfe)).toByte(),
    )
}
