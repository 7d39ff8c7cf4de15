/*
 * The phone's default ringtone, which the Robolectric host lacks (no sound files, none set): a short ring (a second
 * of two tones, a WAV file made at start) set as the system's default ringtone (Settings.System RINGTONE), which the
 * host's media player plays for its length, by its own Uri or the default ringtone's, as a phone's media player does.
 * The host (AppStart) installs it.
 */
package testhost

import android.content.Context
import android.net.Uri
import android.provider.Settings
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object HostRingtone {
    fun install(context: Context) {
        val file = RuntimeEnvironment.getTempDirectory().createIfNotExists("ringtones").resolve("ring.wav").toFile()
        HostRoom.writeWav(file, ShortArray(16_000) { i ->
            (6_000 * (sin(2 * PI * 440 * i / 16_000) + sin(2 * PI * 480 * i / 16_000))).toInt().toShort()
        })
        Settings.System.putString(context.contentResolver, Settings.System.RINGTONE, Uri.fromFile(file).toString())
        listOf(Uri.fromFile(file), Settings.System.DEFAULT_RINGTONE_URI).forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, it), ShadowMediaPlayer.MediaInfo(1_000, 0))
        }
    }
}
