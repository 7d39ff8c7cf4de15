/*
 * The phone's media recorder (microphone, camera and their encoders), which the Robolectric host lacks: its
 * MediaRecorder keeps the settings and writes nothing. This plain stand-in writes, when a recording stops, an MPEG-4
 * clip as long as the recording ran (Mp4Clip): silence for a recorder given an audio encoder, one solid picture for
 * one given a video encoder, at the size, frame rate and sample rate the app set. The host (robolectric.properties)
 * uses it.
 */
package testhost

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers

@Implements(MediaRecorder::class)
class HostRecorder : ShadowMediaRecorder() {
    @RealObject private lateinit var recorder: MediaRecorder
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.nanoTime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val ms = (System.nanoTime() - startedAt) / 1_000_000
        // setOutputFile(File) keeps the file for the real prepare(), which the host does not run
        val file = outputPath?.let(::File) ?: ReflectionHelpers.getField<File>(recorder, "mFile") ?: return
        val video = if (videoEncoder == MediaRecorder.VideoEncoder.DEFAULT) null
            else Mp4Clip.Video(videoWidth, videoHeight, videoFrameRate.takeIf { it > 0 } ?: 30, Triple(90, 170, 110))
        val rate = if (audioEncoder == MediaRecorder.AudioEncoder.DEFAULT) null
            else audioSamplingRate.takeIf { it > 0 } ?: 44_100
        Mp4Clip.write(file, ms, video, rate)
    }
}
