/*
 * The phone's screen as Android gives it to the app, which the Robolectric host lacks: the top window as drawn (the
 * last one shown, as run/owner's shot draws it) is what an accessibility service's takeScreenshot returns
 * ([HostScreenshot]; its hardware buffer wraps that picture, [HostBitmap]) and what a MediaProjection's virtual display
 * shows on its surface ([HostProjection]: a frame every 250 ms to the ImageReader behind it). The owner's Allow on
 * Android's screen-share consent hands the app [consent], the token of a projection that MediaProjectionManager turns
 * into a working MediaProjection. Robolectric takes the shadows from src/test/resources/robolectric.properties.
 */
package testhost

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManagerGlobal
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.nativeruntime.BitmapNatives
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object HostScreen {
    /** The top window drawn at [width] x [height] (0: its own size), null while no window shows. */
    fun draw(width: Int = 0, height: Int = 0): Bitmap? {
        val view = WindowManagerGlobal.getInstance().windowViews.lastOrNull { it.isShown && it.width > 0 && it.height > 0 }
            ?: return null
        val out = Bitmap.createBitmap(if (width > 0) width else view.width, if (height > 0) height else view.height,
            Bitmap.Config.ARGB_8888)
        Canvas(out).apply { scale(out.width / view.width.toFloat(), out.height / view.height.toFloat()) }.let(view::draw)
        return out
    }

    /** The data Android's screen-share consent returns with Allow: the token of a new projection for the app. */
    fun consent(): Intent {
        val token = Binder()
        val callbacks = mutableListOf<Any>()
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { self, m, args ->
            when (m.name) {
                "asBinder" -> token
                "start", "registerCallback" -> callbacks.add(args!![0]).let { null }
                "unregisterCallback" -> callbacks.remove(args!![0]).let { null }
                "stop" -> callbacks.toList().forEach { it.javaClass.getMethod("onStop").invoke(it) }
                "applyVirtualDisplayFlags" -> args!![0]
                "canProjectVideo", "isValid" -> true
                "equals" -> self === args!![0]
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "HostScreen projection"
                else -> when (m.returnType) { Boolean::class.javaPrimitiveType -> false; Int::class.javaPrimitiveType -> -1; else -> null }
            }
        } as IMediaProjection
        token.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }
}

/** An accessibility service's screenshot: the top window as drawn. */
@Implements(AccessibilityService::class)
class HostScreenshot : ShadowAccessibilityService() {
    @Implementation(minSdk = Build.VERSION_CODES.R)
    override fun takeScreenshot(displayId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) =
        executor.execute {
            val shot = HostScreen.draw()
                ?: return@execute callback.onFailure(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR)
            val buffer = HardwareBuffer.create(shot.width, shot.height, HardwareBuffer.RGBA_8888, 1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
            HostBitmap.pictures[buffer] = shot
            callback.onSuccess(AccessibilityService.ScreenshotResult(buffer, ColorSpace.get(ColorSpace.Named.SRGB),
                SystemClock.elapsedRealtimeNanos()))
        }
}

/** Robolectric's native Bitmap, where a screenshot's hardware buffer wraps as its picture. */
@Implements(value = Bitmap::class, minSdk = Build.VERSION_CODES.O, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class HostBitmap : ShadowNativeBitmap() {
    companion object {
        /** The pictures of the host's screenshot buffers. */
        val pictures: MutableMap<HardwareBuffer, Bitmap> = Collections.synchronizedMap(WeakHashMap())

        @JvmStatic @Implementation(minSdk = Build.VERSION_CODES.Q, methodName = "nativeWrapHardwareBufferBitmap")
        fun wrap(buffer: HardwareBuffer, colorSpace: Long): Bitmap? =
            pictures.remove(buffer) ?: BitmapNatives.nativeWrapHardwareBufferBitmap(buffer, colorSpace)
    }
}

/** A MediaProjection's virtual display: it shows the screen on its surface, a frame every 250 ms while it lasts. */
@Implements(MediaProjection::class)
class HostProjection {
    @RealObject private lateinit var real: MediaProjection

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?, callback: VirtualDisplay.Callback?,
        handler: Handler?,
    ): VirtualDisplay? {
        val display = reflector(Real::class.java, real).createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler)
        val reader = surface?.let(HostImageReader::of) ?: return display
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                if (display?.display?.isValid != true) return
                HostScreen.draw(width, height)?.let(reader::post)
                main.postDelayed(this, 250)
            }
        })
        return display
    }

    @ForType(MediaProjection::class)
    interface Real {
        @Direct fun createVirtualDisplay(
            name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?, callback: VirtualDisplay.Callback?,
            handler: Handler?,
        ): VirtualDisplay?
    }
}
