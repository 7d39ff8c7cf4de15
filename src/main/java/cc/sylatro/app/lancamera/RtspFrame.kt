/*
 * Opens RTSP video from a LAN camera with ExoPlayer and can turn one decoded frame into a JPEG.
 * player builds a muted player with audio tracks disabled. Its source reaches the camera over
 * RTP-over-TCP through the socket factory from LanNetwork, and its listener logs a PLAY entry
 * through Outbound on the first rendered frame or on an error. snapshot builds such a player on
 * the main thread, sends its video to a FrameSurface and waits for that surface's bitmap, all
 * within 12 seconds. On every exit path it then releases the player and closes the surface.
 */
package cc.sylatro.app.lancamera

import android.content.Context
import android.graphics.Bitmap
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import cc.sylatro.app.outbound.Outbound
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object RtspFrame {

    /**
     * Returns an unprepared player: the caller must call prepare, set playWhenReady and release
     * it. main selects the camera's main stream through camera.rtsp and labels the log entry
     * stream1, otherwise stream2.
     */
    fun player(
        context: Context,
        camera: LanCamera,
        main: Boolean = false,
    ): ExoPlayer {
        val source = RtspMediaSource.Factory()
            .setSocketFactory(LanNetwork.sockets(context, camera.host))
            .setForceUseRtpTcp(true)
            .setTimeoutMs(8_000)
            .createMediaSource(MediaItem.fromUri(camera.rtsp(main)))
        // Read once when the player is built, so callbacks that run later record under the same
        // actor and hint as the code that created the player.
        val actor = Outbound.actor()
        val hint = Outbound.hint()
        val started = System.currentTimeMillis()
        return ExoPlayer.Builder(context).build().apply {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build()
            setMediaSource(source)
            addListener(
                object : Player.Listener {
                    // Kept per player, so only the first rendered frame is logged even if the
                    // callback fires again.
                    private var recorded = false

                    override fun onRenderedFirstFrame() {
                        if (recorded) return
                        recorded = true
                        Outbound.on(actor, hint) {
                            Outbound.record(
                                "${camera.host}:554/stream${if (main) 1 else 2}",
                                "PLAY",
                                "",
                                status = 200,
                                startedAt = started,
                            )
                        }
                    }

                    // Unlike the first-frame entry, every error is recorded, with status 0.
                    override fun onPlayerError(error: PlaybackException) {
                        Outbound.on(actor, hint) {
                            Outbound.record(
                                "${camera.host}:554/stream${if (main) 1 else 2}",
                                "PLAY",
                                "",
                                status = 0,
                                startedAt = started,
                                error = "Video connection failed",
                            )
                        }
                    }
                },
            )
            volume = 0f
        }
    }

    /** One decoded frame → JPEG. */
    suspend fun snapshot(context: Context, camera: LanCamera): ByteArray {
        val surface = FrameSurface()
        var player: ExoPlayer? = null
        return try {
            // A null from the timeout, including one that hits while waiting for the bitmap,
            // becomes the "did not deliver" CameraFailure below.
            withTimeoutOrNull(12_000) {
                val source = surface.create()
                withContext(Dispatchers.Main) {
                    player = player(context, camera).apply {
                        addListener(
                            object : Player.Listener {
                                override fun onPlayerError(error: PlaybackException) {
                                    // Failing the result makes the await below throw this
                                    // CameraFailure right away instead of waiting out the timeout.
                                    surface.result.completeExceptionally(
                                        CameraFailure(
                                            "Video connection failed. Check the Camera Account, Wi-Fi and available stream slots.",
                                        ),
                                    )
                                }
                            },
                        )
                        setVideoSurface(source)
                        prepare()
                        playWhenReady = true
                    }
                }
                val bitmap = surface.result.await()
                try {
                    ByteArrayOutputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                        out.toByteArray()
                    }
                } finally {
                    bitmap.recycle()
                }
            } ?: throw CameraFailure("The camera did not deliver a fresh video frame in time.")
        } finally {
            // NonCancellable lets release still run on the main thread after a timeout or
            // cancellation; player is still null if the timeout hit before it was built.
            withContext(NonCancellable + Dispatchers.Main) { player?.release() }
            surface.close()
        }
    }
}
