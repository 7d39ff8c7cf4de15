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
        HostRoom.writeWav(file, ShortArray(16 * ms)) // silence
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(ms, 0))
        utteranceProgressListener?.apply { onStart(utteranceId); onDone(utteranceId) }
        return TextToSpeech.SUCCESS
    }
}
