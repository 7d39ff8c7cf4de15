/*
 * The room the phone is in, as its microphone hears it, which the Robolectric host lacks (its AudioRecord reads
 * nothing unless given a source): silence, and the sounds the owner makes in it (run/owner sound: a WAV file, or a
 * built-in clap). Each microphone (AudioRecord, through Robolectric's ShadowAudioRecord source) and the host's speech
 * recogniser (HostSpeech) hear the room in real time from when they start listening, at their own sample rate.
 * The host (AppStart) installs it.
 */
package testhost

import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.exp
import kotlin.random.Random
import org.robolectric.shadows.ShadowAudioRecord

object HostRoom {
    /** A sound made at [at] (real time, ms): 16-bit mono samples at [rate] Hz. */
    private class Sound(val at: Long, val pcm: ShortArray, val rate: Int) {
        val end get() = at + pcm.size * 1000L / rate
    }

    private val sounds = CopyOnWriteArrayList<Sound>()

    /** The real time: [Instant] is read past Robolectric's clock. */
    private fun now() = Instant.now().toEpochMilli()

    /** The phone's microphones: each AudioRecord hears the room from its first read. */
    fun install() {
        val ears = Collections.synchronizedMap(WeakHashMap<AudioRecord, Ear>())
        ShadowAudioRecord.setSourceProvider { record -> ears.getOrPut(record) { Ear(record.sampleRate) } }
    }

    /** Makes a sound in the room now: the WAV [file] (16-bit PCM, its channels mixed), else a clap; what was made. */
    fun make(file: File?): String {
        val sound = file?.let(::wav) ?: Sound(now(), clap(), 16_000)
        sounds.removeIf { it.end < now() - 10_000 }
        sounds += sound
        return "${file?.name ?: "a clap"}: ${sound.pcm.size * 1000L / sound.rate} ms of sound in the room\n"
    }

    /** A clap: a burst of noise dying away within a few tenths of a second, at 16 kHz. */
    private fun clap(): ShortArray = Random(7).let { r ->
        ShortArray(6_400) { i -> (r.nextInt(-20_000, 20_000) * exp(-i / 2_400.0)).toInt().toShort() }
    }

    /** Writes [pcm], 16-bit mono samples at [rate] Hz, to [file] as a WAV file. */
    fun writeWav(file: File, pcm: ShortArray, rate: Int = 16_000) {
        val wav = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { wav.putShort(it) }
        file.writeBytes(wav.array())
    }

    private fun wav(file: File): Sound {
        val bytes = file.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size > 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "$file is no WAV file" }
        var (channels, rate, bits) = Triple(1, 16_000, 16)
        var pos = 12
        while (pos + 8 <= bytes.size) {
            val len = b.getInt(pos + 4)
            when (String(bytes, pos, 4)) {
                "fmt " -> { channels = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12); bits = b.getShort(pos + 22).toInt() }
                "data" -> {
                    require(bits == 16) { "$file: only 16-bit PCM WAV files" }
                    val frames = minOf(len, bytes.size - pos - 8) / (2 * channels)
                    return Sound(now(), ShortArray(frames) { i ->
                        ((0 until channels).sumOf { c -> b.getShort(pos + 8 + 2 * (i * channels + c)).toInt() } / channels).toShort()
                    }, rate)
                }
            }
            pos += 8 + len + (len and 1)
        }
        throw IllegalArgumentException("$file holds no sound")
    }

    /** One listener's hearing of the room from its start, at [rate] Hz, in real time: a read waits for its samples. */
    class Ear(private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private val start = now()
        /** Samples heard so far. */
        private var n = 0L

        /** Fills [out] from [offset] with the next [size] samples once their time has come; their number. */
        fun hear(out: ShortArray, offset: Int = 0, size: Int = out.size): Int {
            // a listener that fell behind by over a second lost what it did not read, as a full buffer does
            n = maxOf(n, (now() - start) * rate / 1000 - rate)
            val wait = start + (n + size) * 1000 / rate - now()
            if (wait > 0) Thread.sleep(wait)
            for (i in 0 until size) {
                val t = start + (n + i) * 1000.0 / rate
                val s = sounds.sumOf { d ->
                    val k = (t - d.at) * d.rate / 1000
                    if (k >= 0 && k < d.pcm.size) d.pcm[k.toInt()].toInt() else 0
                }
                out[offset + i] = s.coerceIn(-32_768, 32_767).toShort()
            }
            n += size
            return size
        }

        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = hear(data, offset, size)

        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            val pcm = ShortArray(size / 2).also { hear(it) }
            pcm.forEachIndexed { i, s -> data[offset + 2 * i] = s.toByte(); data[offset + 2 * i + 1] = (s.toInt() shr 8).toByte() }
            return pcm.size * 2
        }
    }
}
