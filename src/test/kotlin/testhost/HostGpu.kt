/*
 * The phone's GPU as the Robolectric host shows it to the app: a plain stand-in, not a renderer. Robolectric's EGL
 * gives the display, context and pbuffer; here a SurfaceTexture takes the pictures a decoder renders to its Surface
 * (the app is told through its frame listener, and updateTexImage latches the latest into the GL texture it was made
 * for), a draw puts the bound texture's picture, scaled, into the viewport, and glReadPixels reads that back as RGBA,
 * bottom row first, as GL does. Shaders, attributes and the texture transform are taken and not applied (the
 * transform is the identity). A TextureView, as a phone's hardware-drawn window has it, gets its SurfaceTexture once
 * attached and shows the latest picture rendered to it when drawn (HostTextureView). Robolectric takes these shadows
 * from src/test/resources/robolectric.properties.
 */
package testhost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import android.view.TextureView
import java.lang.ref.WeakReference
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** A picture on its way to the screen: ARGB pixels, row by row from the top. */
class HostPicture(val width: Int, val height: Int, val argb: IntArray)

/** A SurfaceTexture: the pictures rendered to its Surface, for the GL texture it was made for. */
@Implements(SurfaceTexture::class)
class HostSurfaceTexture {
    @RealObject private lateinit var real: SurfaceTexture
    private var texture = 0
    @Volatile private var pending: HostPicture? = null

    @Implementation
    protected fun nativeInit(
        isDetached: Boolean, texName: Int, singleBufferMode: Boolean, weakSelf: WeakReference<SurfaceTexture>,
    ) {
        texture = texName
        synchronized(live) { live[real] = this }
    }

    @Implementation
    protected fun nativeUpdateTexImage() {
        pending?.let { HostGles.textures[texture] = it }
    }

    @Implementation
    protected fun nativeGetTransformMatrix(mtx: FloatArray) {
        mtx.fill(0f)
        for (i in 0 until 4) mtx[i * 5] = 1f
    }

    @Implementation
    protected fun nativeRelease() {
        synchronized(live) { live.remove(real) }
    }

    /** A rendered picture: kept until the app latches it, and the app's frame listener told. */
    private fun queue(picture: HostPicture) {
        pending = picture
        ReflectionHelpers.callStaticMethod<Unit>(SurfaceTexture::class.java, "postEventFromNative",
            ClassParameter.from(WeakReference::class.java, WeakReference(real)))
    }

    companion object {
        private val live = WeakHashMap<SurfaceTexture, HostSurfaceTexture>()

        /** The last picture rendered to [texture]. */
        fun picture(texture: SurfaceTexture): HostPicture? = synchronized(live) { live[texture] }?.pending

        /** Renders [picture] to [surface]: to the SurfaceTexture it was made from (Android names it after it). */
        fun render(surface: Surface, picture: HostPicture) {
            val name = ReflectionHelpers.getField<String>(surface, "mName")
            synchronized(live) { live.entries.firstOrNull { it.key.toString() == name }?.value }?.queue(picture)
        }
    }
}

/**
 * A TextureView in a hardware-drawn window: once attached, its SurfaceTexture is made and its listener told (a phone
 * does so at the first draw); drawn, it shows the last picture rendered to that SurfaceTexture, scaled to the view.
 */
@Implements(TextureView::class)
class HostTextureView : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView

    @Implementation
    protected fun onAttachedToWindow() {
        reflector(Real::class.java, view).onAttachedToWindow()
        view.post {
            if (!view.isAttachedToWindow || view.surfaceTexture != null) return@post
            val texture = SurfaceTexture(false)
            ReflectionHelpers.setField(view, "mSurface", texture)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
        }
    }

    @Implementation
    override fun draw(canvas: Canvas) {
        val p = view.surfaceTexture?.let(HostSurfaceTexture::picture) ?: return
        canvas.drawBitmap(Bitmap.createBitmap(p.argb, p.width, p.height, Bitmap.Config.ARGB_8888), null,
            Rect(0, 0, view.width, view.height), null)
    }

    @ForType(TextureView::class)
    interface Real {
        @Direct fun onAttachedToWindow()
    }
}

/** The GL calls the app makes, on the thread whose context is current. */
@Implements(GLES20::class)
class HostGles {
    companion object {
        private val names = AtomicInteger()
        /** The pictures latched into each texture, by name. */
        val textures = ConcurrentHashMap<Int, HostPicture>()
        private val bound = ThreadLocal<Int>()
        private val viewport = ThreadLocal<IntArray>()
        /** What the last draw left in the current surface. */
        private val drawn = ThreadLocal<HostPicture>()

        @JvmStatic @Implementation
        fun glGenTextures(n: Int, textures: IntArray, offset: Int) {
            for (i in 0 until n) textures[offset + i] = names.incrementAndGet()
        }

        @JvmStatic @Implementation
        fun glCreateShader(type: Int): Int = names.incrementAndGet()

        @JvmStatic @Implementation
        fun glCreateProgram(): Int = names.incrementAndGet()

        @JvmStatic @Implementation
        fun glBindTexture(target: Int, texture: Int) = bound.set(texture)

        @JvmStatic @Implementation
        fun glViewport(x: Int, y: Int, width: Int, height: Int) = viewport.set(intArrayOf(x, y, width, height))

        /** The app draws one quad over the viewport: the bound texture's picture, scaled to it. */
        @JvmStatic @Implementation
        fun glDrawArrays(mode: Int, first: Int, count: Int) {
            val p = textures[bound.get() ?: return] ?: return
            val (_, _, w, h) = viewport.get() ?: return
            drawn.set(HostPicture(w, h, IntArray(w * h) { i ->
                p.argb[i / w * p.height / h * p.width + i % w * p.width / w]
            }))
        }

        @JvmStatic @Implementation
        fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
            val p = drawn.get() ?: return
            val out = pixels as ByteBuffer
            for (row in 0 until height) for (col in 0 until width) {
                val top = p.height - 1 - (y + row)
                val c = if (top in 0 until p.height && x + col in 0 until p.width) p.argb[top * p.width + x + col] else 0
                val at = out.position() + (row * width + col) * 4
                out.put(at, (c shr 16).toByte()).put(at + 1, (c shr 8).toByte()).put(at + 2, c.toByte())
                    .put(at + 3, (c ushr 24).toByte())
            }
        }
    }
}
