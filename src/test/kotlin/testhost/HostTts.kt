/*
 * The phone's text-to-speech engine, which the Robolectric host lacks (its TextToSpeech never starts and writes the
 * text itself where audio belongs): a plain stand-in that starts as an engine does (the init listener hears SUCCESS
 * on the main thread) and renders each utterance asked for to a WAV file of silence, about as long as the text would
 * take to say, which the host's media player then plays for that long. The host (robolectric.properties) uses it.
 */
package testhost

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@Implements(TextToSpeech::class)
class HostTts : ShadowTextToSpeech() {
    @Implementation
    override fun initTts(): Int {
        super.initTts()
        Handler(Looper.getMainLooper()).post { onInitListener?.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
        val ms = (text.length * 60).coerceIn(400, 60_000)
        writeSilence(file, ms)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(ms, 0))
        utteranceProgressListener?.apply { onStart(utteranceId); onDone(utteranceId) }
        return TextToSpeech.SUCCESS
    }

    /** [ms] of 16 kHz 16-bit mono silence as a WAV file. */
    private fun writeSilence(file: File, ms: Int) {
        val data = 16_000 * 2 * ms / 1000
        val head = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        file.outputStream().use { it.write(head.array()); it.write(ByteArray(data)) }
    }
}
