/*
 * The phone's H.264 video decoder as the Robolectric host shows it to the app: a plain stand-in, not a decoder.
 * MediaCodecList lists one hardware `video/avc` decoder; Robolectric's MediaCodec runs the buffers, and for each
 * sample that holds a coded picture (an Annex B slice NAL unit) this decoder puts out one plain picture of the
 * configured size, which releasing the buffer for rendering shows on the Surface it was configured with or moved to
 * ([HostSurfaceTexture]). Robolectric takes the shadow from src/test/resources/robolectric.properties;
 * [install] lists the decoder for the app (AppStart).
 */
package testhost

import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@Implements(MediaCodec::class)
class HostVideo : ShadowMediaCodec() {
    private var surface: Surface? = null
    private var width = 0
    private var height = 0

    @Implementation(minSdk = Build.VERSION_CODES.O_MR1)
    override fun native_configure(
        keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?,
        @ClassName("android.os.IHwBinder") descramblerBinder: Any?, flags: Int,
    ) {
        this.surface = surface
        keys?.forEachIndexed { i, key ->
            val v = values?.getOrNull(i) as? Int ?: return@forEachIndexed
            if (key == MediaFormat.KEY_WIDTH) width = v
            if (key == MediaFormat.KEY_HEIGHT) height = v
        }
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    }

    /** The player moves the decoder's output to another surface (setOutputSurface). */
    @Implementation(minSdk = Build.VERSION_CODES.M)
    protected fun native_setSurface(surface: Surface) {
        this.surface = surface
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (render) show(index)
        super.releaseOutputBuffer(index, render)
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
        show(index)
        super.releaseOutputBuffer(index, renderTimestampNs)
    }

    /** Shows the picture in output buffer [index] (its colour, see [decode]) on the configured surface. */
    private fun show(index: Int) {
        val out = getBuffer(false, index) ?: return
        val target = surface ?: return
        if (out.limit() < 4 || width <= 0 || height <= 0) return
        val colour = out.getInt(0)
        HostSurfaceTexture.render(target, HostPicture(width, height, IntArray(width * height) { colour }))
    }

    companion object {
        const val NAME = "host.h264.decoder"
        /** The plain picture's colour: a dull green (red equal to blue, so either byte order shows it alike). */
        private const val PICTURE = 0xFF5A8A5A.toInt()

        /** Lists the decoder in MediaCodecList (a fresh list for each app the host starts). */
        fun install() {
            val format = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
                setInteger(MediaFormat.KEY_WIDTH, 1920)
                setInteger(MediaFormat.KEY_HEIGHT, 1088)
            }
            val levels = listOf(
                CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh,
            ).map { p -> CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel51 } }
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false)
                .setProfileLevels(levels.toTypedArray())
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build()
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(false).setIsHardwareAccelerated(true)
                    .setCapabilities(capabilities).build(),
            )
            ShadowMediaCodec.addDecoder(NAME, CodecConfig(1 shl 18, 16, ::decode))
        }

        /** One sample in, one buffer out: the picture's colour when the sample holds a coded slice (NAL type 1, 5). */
        private fun decode(input: ByteBuffer, output: ByteBuffer) {
            val b = ByteArray(input.remaining()).also(input::get)
            val slice = (0 until b.size - 3).any { i ->
                b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1 &&
                    (b[i + 3].toInt() and 0x1F) in intArrayOf(1, 5)
            }
            if (slice) output.putInt(PICTURE)
        }
    }
}
