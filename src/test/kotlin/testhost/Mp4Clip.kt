/*
 * The clip the host's recorder (HostRecorder) writes where a phone's media encoders would: an MPEG-4 file of the
 * length recorded, with H.264 video of one solid picture (the first frame all I_PCM macroblocks, each next frame
 * skipping every macroblock, so it repeats the first) and AAC-LC audio of silence (frames with no spectral data).
 * Plain, valid streams that a player or decoder reads; nothing is encoded from a real source.
 */
package testhost

import java.io.ByteArrayOutputStream
import java.io.File

object Mp4Clip {
    /** The video of a clip: its frame size, rate and the one colour it shows (Y, Cb, Cr). */
    class Video(val width: Int, val height: Int, val fps: Int, val yuv: Triple<Int, Int, Int>)

    /** Writes [ms] of [video] and/or mono silence at [audioRate] Hz (null: no sound) to [file]. */
    fun write(file: File, ms: Long, video: Video?, audioRate: Int?) {
        val tracks = listOfNotNull(video?.let { videoTrack(it, ms) }, audioRate?.let { audioTrack(it, ms) })
        val ftyp = box("ftyp", "isom".toByteArray(), int(0x200), "isomiso2avc1mp41".toByteArray())
        var offset = ftyp.size + 8L
        val traks = tracks.mapIndexed { i, t ->
            val trak = t.trak(i + 1, ms, offset)
            offset += t.samples.sumOf { it.size }
            trak
        }
        val mvhd = full("mvhd", 0, int(0), int(0), int(1000), int(ms.toInt()), int(0x10000), short(0x100), ByteArray(10),
            MATRIX, ByteArray(24), int(tracks.size + 1))
        file.outputStream().buffered().use { out ->
            out.write(ftyp)
            val mdat = tracks.sumOf { t -> t.samples.sumOf { it.size } }
            out.write(int(mdat + 8)); out.write("mdat".toByteArray())
            tracks.forEach { t -> t.samples.forEach(out::write) }
            out.write(box("moov", mvhd, *traks.toTypedArray()))
        }
    }

    /** One track's samples (in one chunk) and what its sample table says of them. */
    private class Track(
        val handler: String, val timescale: Int, val delta: Int, val entry: ByteArray, val samples: List<ByteArray>,
        val width: Int = 0, val height: Int = 0, val sync: Boolean = false,
    ) {
        fun trak(id: Int, ms: Long, chunk: Long): ByteArray {
            val video = handler == "vide"
            val tkhd = full("tkhd", 3, int(0), int(0), int(id), int(0), int(ms.toInt()), ByteArray(8), short(0), short(0),
                short(if (video) 0 else 0x100), short(0), MATRIX, int(width shl 16), int(height shl 16))
            val mdhd = full("mdhd", 0, int(0), int(0), int(timescale), int(samples.size * delta), short(0x55C4), short(0))
            val hdlr = full("hdlr", 0, int(0), handler.toByteArray(), ByteArray(12), "$handler handler\u0000".toByteArray())
            val head = if (video) full("vmhd", 1, short(0), ByteArray(6)) else full("smhd", 0, short(0), short(0))
            val dinf = box("dinf", full("dref", 0, int(1), full("url ", 1)))
            val tables = listOfNotNull(
                full("stsd", 0, int(1), entry),
                full("stts", 0, int(1), int(samples.size), int(delta)),
                if (sync) full("stss", 0, int(1), int(1)) else null,
                full("stsc", 0, int(1), int(1), int(samples.size), int(1)),
                full("stsz", 0, int(0), int(samples.size), *samples.map { int(it.size) }.toTypedArray()),
                full("stco", 0, int(1), int(chunk.toInt())),
            )
            val minf = box("minf", head, dinf, box("stbl", *tables.toTypedArray()))
            return box("trak", tkhd, box("mdia", mdhd, hdlr, minf))
        }
    }

    private fun audioTrack(rate: Int, ms: Long): Track {
        val frames = ((ms * rate / 1000 + 1023) / 1024).toInt().coerceAtLeast(1)
        // A single-channel element with global gain 100 and no scale-factor bands, then the end element.
        val silence = Bits().apply { u(0, 3); u(0, 4); u(100, 8); u(0, 1); u(0, 2); u(0, 1); u(0, 6); u(0, 1)
            u(0, 3); u(7, 3) }.bytes(trailing = false)
        val index = RATES.indexOf(rate).takeIf { it >= 0 } ?: RATES.indexOf(44_100)
        val config = Bits().apply { u(2, 5); u(index, 4); u(1, 4); u(0, 3) }.bytes(trailing = false)
        val esds = full("esds", 0, descriptor(3, short(1), byteArrayOf(0),
            descriptor(4, byteArrayOf(0x40, 0x15, 0, 0, 0), int(96_000), int(96_000), descriptor(5, config)),
            descriptor(6, byteArrayOf(2))))
        val entry = box("mp4a", ByteArray(6), short(1), ByteArray(8), short(1), short(16), short(0), short(0),
            int(RATES[index] shl 16), esds)
        return Track("soun", RATES[index], 1024, entry, List(frames) { silence })
    }

    private fun videoTrack(v: Video, ms: Long): Track {
        val mbW = (v.width + 15) / 16
        val mbH = (v.height + 15) / 16
        val sps = nal(0x67, Bits().apply {
            u(66, 8); u(0xC0, 8); u(40, 8); ue(0); ue(4); ue(2); ue(1); u(0, 1); ue(mbW - 1); ue(mbH - 1); u(1, 1); u(1, 1)
            val cropRight = (mbW * 16 - v.width) / 2
            val cropBottom = (mbH * 16 - v.height) / 2
            if (cropRight + cropBottom > 0) { u(1, 1); ue(0); ue(cropRight); ue(0); ue(cropBottom) } else u(0, 1)
            u(0, 1)
        }.bytes())
        val pps = nal(0x68, Bits().apply {
            ue(0); ue(0); u(0, 1); u(0, 1); ue(0); ue(0); ue(0); u(0, 1); u(0, 2); se(0); se(0); se(0); u(0, 1); u(0, 1); u(0, 1)
        }.bytes())
        val (y, cb, cr) = v.yuv
        val mb = ByteArray(256) { y.toByte() } + ByteArray(64) { cb.toByte() } + ByteArray(64) { cr.toByte() }
        val idr = nal(0x65, Bits().apply {
            ue(0); ue(7); ue(0); u(0, 8); ue(0); u(0, 1); u(0, 1); se(0)
            repeat(mbW * mbH) { ue(25); align(); mb.forEach { u(it.toInt() and 0xFF, 8) } }
        }.bytes())
        val frames = (ms * v.fps / 1000).toInt().coerceAtLeast(1)
        val samples = List(frames) { i ->
            if (i == 0) idr else nal(0x41, Bits().apply {
                ue(0); ue(5); ue(0); u(i and 0xFF, 8); u(0, 1); u(0, 1); u(0, 1); se(0); ue(mbW * mbH)
            }.bytes())
        }
        val avcC = box("avcC", byteArrayOf(1, 66, 0xC0.toByte(), 40, 0xFF.toByte(), 0xE1.toByte()), short(sps.size - 4),
            sps.copyOfRange(4, sps.size), byteArrayOf(1), short(pps.size - 4), pps.copyOfRange(4, pps.size))
        val entry = box("avc1", ByteArray(6), short(1), ByteArray(16), short(v.width), short(v.height), int(0x480000),
            int(0x480000), int(0), short(1), ByteArray(32), short(0x18), short(0xFFFF), avcC)
        return Track("vide", v.fps * 1000, 1000, entry, samples, v.width, v.height, sync = true)
    }

    /** A NAL unit with its 4-byte length, the RBSP escaped so no start code shows in it. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream().apply { write(header) }
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return int(out.size()) + out.toByteArray()
    }

    /** An MSB-first bit writer with H.264's Exp-Golomb codes. */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var acc = 0
        private var n = 0
        fun u(v: Int, bits: Int) {
            for (i in bits - 1 downTo 0) {
                acc = (acc shl 1) or ((v ushr i) and 1)
                if (++n == 8) { out.write(acc); acc = 0; n = 0 }
            }
        }
        fun ue(v: Int) {
            val bits = 32 - Integer.numberOfLeadingZeros(v + 1)
            u(0, bits - 1); u(v + 1, bits)
        }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        fun align() { while (n != 0) u(0, 1) }
        /** The bytes, ended by the RBSP stop bit when [trailing]. */
        fun bytes(trailing: Boolean = true): ByteArray { if (trailing) u(1, 1); align(); return out.toByteArray() }
    }

    private val RATES = listOf(96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050, 16_000, 12_000, 11_025, 8_000)
    private val MATRIX = listOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).map(::int).reduce(ByteArray::plus)

    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun short(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0), ByteArray::plus)
        return int(body.size + 8) + type.toByteArray() + body
    }

    private fun full(type: String, flags: Int, vararg parts: ByteArray) = box(type, int(flags), *parts)

    private fun descriptor(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0), ByteArray::plus)
        return byteArrayOf(tag.toByte(), body.size.toByte()) + body
    }
}
