package cc.sylatro.app.ui.feedback

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.R
import cc.sylatro.app.feedback.ReportKind
import cc.sylatro.app.feedback.bitmapToDownscaledJpeg
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Guards against starting a second report while one is still being captured.
private var launching = false

/**
 * Captures the current window as JPEG before navigating, stores it in [ReportCaptureHolder] and then
 * navigates to the report form.
 */
fun openReport(
    fragment: Fragment,
    kind: ReportKind,
    screen: String,
    screenContext: String? = null,
    logEntryId: Long = -1L,
) {
    if (launching) return
    if (!fragment.isAdded) return
    // Without a view, viewLifecycleOwner would throw; there is no window content worth capturing
    // either.
    fragment.view ?: return
    val activity = fragment.requireActivity()
    val lifecycleOwner = fragment.viewLifecycleOwner
    // Set before the coroutine starts so a second tap during the delay or capture returns at the
    // guard above.
    launching = true
    lifecycleOwner.lifecycleScope.launch {
        // Capture once; if that frame is not usable, capture again and keep the usable one.
        var bytes: ByteArray? = null
        try {
            // Secure windows are not captured; bytes stays null and the form opens without a
            // screenshot.
            if (!LastScreenCapture.isSecure(activity)) {
                // Short pause before sampling the window
                delay(250)
                val v1 = try {
                    captureWindowJpeg(activity)
                } catch (e: Throwable) {
                    null
                }
                val usable1 = withContext(Dispatchers.Default) { LastScreenCapture.isUsableLastScreenJpeg(v1) }
                // A second capture is taken only when the first is missing or unusable.
                val v2 = if (usable1) {
                    null
                } else {
                    try {
                        captureWindowJpeg(activity)
                    } catch (e: Throwable) {
                        null
                    }
                }
                bytes = withContext(Dispatchers.Default) { LastScreenCapture.selectUsable(v1, v2) }
            }
        } catch (e: Throwable) {
            bytes = null
        } finally {
            // Reset in finally so a failed or cancelled capture never leaves reports blocked.
            launching = false
            // Navigate only while the scope and fragment are still alive; on failure clear the holder.
            if (isActive && fragment.isAdded) {
                try {
                    // Stored before navigating so the form can read it when it opens.
                    ReportCaptureHolder.put(bytes)
                    fragment.findNavController().navigate(
                        R.id.reportForm,
                        bundleOf(
                            "kind" to kind.id,
                            "screen" to screen,
                            "screenContext" to screenContext,
                            "logEntryId" to logEntryId,
                        ),
                    )
                } catch (e: Throwable) {
                    // Clears the capture so a failed navigation leaves no stale image for a later
                    // form.
                    ReportCaptureHolder.put(null)
                }
            }
        }
    }
}

/**
 * Full-window JPEG: PixelCopy first, then software [android.view.View.draw] fallback. Never blocks the main
 * thread.
 */
suspend fun captureWindowJpeg(activity: Activity): ByteArray? =
    withContext(Dispatchers.Main) {
        val window = activity.window ?: return@withContext null
        val view = window.decorView
        val w = view.width
        val h = view.height
        // The decor view may not be laid out yet; a zero size would make createBitmap throw.
        if (w <= 0 || h <= 0) return@withContext null
        val bmp = try {
            pixelCopyBitmap(window, view, w, h)
        } catch (e: Exception) {
            null
        } ?: return@withContext null
        // Compression runs off the main thread; the bitmap is recycled even if it throws.
        withContext(Dispatchers.IO) {
            try {
                bitmapToDownscaledJpeg(bmp)
            } finally {
                if (!bmp.isRecycled) {
                    bmp.recycle()
                }
            }
        }
    }

private suspend fun pixelCopyBitmap(
    window: Window,
    view: View,
    w: Int,
    h: Int,
): Bitmap? = suspendCancellableCoroutine { cont ->
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    // The callback runs on the main looper because the fallback view.draw must run there.
    val handler = Handler(Looper.getMainLooper())
    try {
        PixelCopy.request(
            window,
            bmp,
            object : PixelCopy.OnPixelCopyFinishedListener {
                override fun onPixelCopyFinished(copyResult: Int) {
                    // The caller was cancelled and nobody will take this bitmap, so free it here.
                    if (!cont.isActive) {
                        if (!bmp.isRecycled) {
                            bmp.recycle()
                        }
                        return
                    }
                    if (copyResult == PixelCopy.SUCCESS) {
                        cont.resume(bmp)
                    } else {
                        if (!bmp.isRecycled) {
                            bmp.recycle()
                        }
                        // A failed copy falls back to a software draw of the decor view.
                        cont.resume(drawViewBitmap(view, w, h))
                    }
                }
            },
            handler,
        )
    } catch (e: Exception) {
        if (!bmp.isRecycled) {
            bmp.recycle()
        }
        if (cont.isActive) {
            cont.resume(drawViewBitmap(view, w, h))
        }
    }
    // Frees the bitmap if the caller is cancelled before PixelCopy reports back.
    cont.invokeOnCancellation {
        if (!bmp.isRecycled) {
            bmp.recycle()
        }
    }
}

private fun drawViewBitmap(view: View, w: Int, h: Int): Bitmap? =
    try {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).let { out ->
            view.draw(Canvas(out))
            out
        }
    } catch (e: Exception) {
        null
    }
