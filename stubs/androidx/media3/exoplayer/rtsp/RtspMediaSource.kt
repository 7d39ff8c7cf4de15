// Stand-in for androidx.media3.exoplayer.rtsp.RtspMediaSource (media3-exoplayer-rtsp, not served on
// Maven Central): the Factory members the app calls. Its source is a live stream of one period with no known
// duration; the period ([RtspMediaPeriod]) runs the RTSP session over the given socket factory (OPTIONS,
// DESCRIBE answering a Digest challenge with the URI's user info, SETUP over interleaved TCP, PLAY) and hands
// the camera's H.264 video to the player as samples. A camera that doesn't answer fails as in the real one.
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.upstream.Allocator
import javax.net.SocketFactory

class RtspMediaSource private constructor(
    private val item: MediaItem,
    private val sockets: SocketFactory,
    private val timeoutMs: Long,
) : BaseMediaSource() {

    class Factory {
        private var sockets: SocketFactory = SocketFactory.getDefault()
        private var timeoutMs = 8_000L

        fun setSocketFactory(socketFactory: SocketFactory): Factory = apply { sockets = socketFactory }

        /** Interleaved RTP over the RTSP connection is the only transport this stand-in speaks. */
        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = this

        fun setTimeoutMs(timeoutMs: Long): Factory = apply { this.timeoutMs = timeoutMs }

        fun createMediaSource(mediaItem: MediaItem): RtspMediaSource = RtspMediaSource(mediaItem, sockets, timeoutMs)
    }

    override fun getMediaItem(): MediaItem = item

    /** A camera's stream: one period, no known duration, not seekable. */
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        refreshSourceInfo(SinglePeriodTimeline(C.TIME_UNSET, false, false, false, null, item))
    }

    override fun maybeThrowSourceInfoRefreshError() {}

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        RtspMediaPeriod(item.localConfiguration?.uri ?: Uri.EMPTY, sockets, timeoutMs, allocator)

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        (mediaPeriod as RtspMediaPeriod).release()
    }

    override fun releaseSourceInternal() {}
}
