/*
 * The camera's side of Android's ImageReader, which the Robolectric host lacks: its native ImageReader takes only
 * what is drawn on its surface (RGBA), so a camera's JPEG reader never gets an image. This keeps Robolectric's plain
 * Java reader (a canvas on its surface) and adds the frames the host's camera (HostCamera) posts to a reader, and the
 * screen a virtual display shows on one (HostProjection, as RGBA): they are its next images (at most its
 * `maxImages`, the newest kept), and its listener hears of each as a frame arriving. The host
 * (robolectric.properties) uses it.
 */
package testhost

import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(ImageReader::class)
class HostImageReader : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val frames = LinkedBlockingDeque<Image>()

    /** The reader this is the host's side of. */
    val realReader: ImageReader get() = reader

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { readers[it] = this }

    @Implementation
    fun acquireNextImage(): Image? = frames.pollFirst() ?: reflector(Real::class.java, reader).acquireNextImage()

    @Implementation
    fun acquireLatestImage(): Image? =
        frames.pollLast()?.also { frames.clear() } ?: reflector(Real::class.java, reader).acquireLatestImage()

    /** Queues a frame, the bytes of a JPEG, as the reader's next image and tells its listener. */
    fun post(jpeg: ByteArray) = post(Plane(ByteBuffer.wrap(jpeg)))

    /** Queues [picture] (the reader's size) as its next RGBA image and tells its listener, as a display renders. */
    fun post(picture: Bitmap) =
        post(Plane(ByteBuffer.allocate(picture.byteCount).also(picture::copyPixelsToBuffer).rewind(), picture.width * 4, 4))

    /** A phone's reader holds at most `maxImages` images: the oldest frame waiting is dropped for a new one. */
    private fun post(plane: Plane) {
        while (frames.size >= reader.maxImages) frames.pollFirst()
        frames.add(Frame(reader.imageFormat, reader.width, reader.height, arrayOf(plane)))
        val listener = ReflectionHelpers.getField<ImageReader.OnImageAvailableListener?>(reader, "mListener") ?: return
        ReflectionHelpers.getField<Executor?>(reader, "mListenerExecutor")?.execute { listener.onImageAvailable(reader) }
    }

    /** The real reader's own acquiring, for what was drawn on its surface. */
    @ForType(ImageReader::class)
    interface Real {
        @Direct fun acquireNextImage(): Image?
        @Direct fun acquireLatestImage(): Image?
    }

    private class Frame(private val fmt: Int, private val w: Int, private val h: Int, private val planes: Array<Image.Plane>) : Image() {
        private val time = System.nanoTime()
        init { mIsImageValid = true }
        override fun getFormat() = fmt
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() { mIsImageValid = false }
    }

    /** An image's one plane: a JPEG's has no rows or pixels to stride. */
    private class Plane(private val buffer: ByteBuffer, private val row: Int = 0, private val pixel: Int = 0) : Image.Plane() {
        override fun getRowStride() = row
        override fun getPixelStride() = pixel
        override fun getBuffer() = buffer
    }

    companion object {
        private val readers = Collections.synchronizedMap(WeakHashMap<Surface, HostImageReader>())

        /** The reader whose surface [surface] is, if it is one's. */
        fun of(surface: Surface): HostImageReader? = readers[surface]
    }
}
