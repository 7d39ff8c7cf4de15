/*
 * Judges whether a captured JPEG of the last screen is worth keeping and chooses among several
 * captures. qualityMetrics decodes a small downsampled copy, luminanceVariance samples an 8-by-8
 * grid of it, and isUsableLastScreenJpeg turns those numbers into a yes or no. The selection
 * helpers take that check as a parameter and try the candidates in a fixed order.
 */
package cc.sylatro.app.ui.feedback

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.R
import cc.sylatro.app.feedback.ReportKind
import cc.sylatro.app.feedback.bitmapToDownscaledJpeg
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object LastScreenCapture {
    const val SETTLE_MS = 250L

    const val MIN_USABLE_JPEG_BYTES = 2_048

    const val MIN_USABLE_LUMINANCE_VARIANCE = 18.0

    data class QualityMetrics(
        val byteCount: Int,
        val width: Int,
        val height: Int,
        val luminanceVariance: Double,
    )

    /**
     * A missing window reads as flags 0, so the result is false.
     */
    fun isSecure(activity: Activity): Boolean =
        (activity.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE != 0

    fun isUsableLastScreenJpeg(data: ByteArray?): Boolean {
        if (data == null || data.size < MIN_USABLE_JPEG_BYTES) return false
        val metrics = qualityMetrics(data) ?: return false
        // These are the sampled bitmap's sizes, not the source's: a 1080 by 2400 JPEG decodes at
        // sample 64 to roughly 16 by 37.
        if (metrics.width < 8 || metrics.height < 8) return false
        // A single flat colour scores 0 and fails, while a frame half black and half white scores
        // about 16256.
        return metrics.luminanceVariance >= MIN_USABLE_LUMINANCE_VARIANCE
    }

    /**
     * Prefers the early capture when it looks usable, then the later one;
     * otherwise returns whichever is non-null, early first.
     */
    fun preferEarlyCapture(
        early: ByteArray?,
        later: ByteArray?,
        isUsable: (ByteArray?) -> Boolean = { isUsableLastScreenJpeg(it) },
    ): ByteArray? {
        if (isUsable(early)) return early
        if (isUsable(later)) return later
        // Reached when neither passes, so the result may be an unusable capture or null.
        return early ?: later
    }

    fun selectLastScreen(
        primary: ByteArray?,
        retry: ByteArray?,
        tapTime: ByteArray?,
        isUsable: (ByteArray?) -> Boolean = { isUsableLastScreenJpeg(it) },
    ): ByteArray? {
        if (isUsable(primary)) return primary
        if (isUsable(retry)) return retry
        if (isUsable(tapTime)) return tapTime
        return primary ?: retry ?: tapTime
    }

    /**
     * Unlike selectLastScreen, this never returns the unusable fallback, because the pick is
     * checked again and replaced by null. isUsable may therefore run twice on the same array.
     */
    fun selectUsable(
        primary: ByteArray?,
        retry: ByteArray?,
        isUsable: (ByteArray?) -> Boolean = { isUsableLastScreenJpeg(it) },
    ): ByteArray? = selectLastScreen(primary, retry, tapTime = null, isUsable = isUsable)
        ?.takeIf { isUsable(it) }

    fun qualityMetrics(data: ByteArray): QualityMetrics? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // The first decode only fills the bounds, and non-image data leaves them non-positive, so
        // null is returned before any pixels are decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val sample = run {
            var s = 1
            val max = max(bounds.outWidth, bounds.outHeight)
            // Doubles a power-of-two sample until the longer side is at most 48; a 2400-pixel side
            // stops at 64, giving 37.
            while (max / s > 48) s *= 2
            s
        }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, opts) ?: return null
        return try {
            QualityMetrics(
                byteCount = data.size,
                width = bitmap.width,
                height = bitmap.height,
                luminanceVariance = luminanceVariance(bitmap),
            )
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    fun luminanceVariance(bitmap: Bitmap): Double {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return 0.0
        val steps = 8
        var sum = 0.0
        var sumSq = 0.0
        var n = 0.0
        for (y in 0 until steps) {
            // Integer math spreads eight rows evenly from 0 to h - 1, so the grid always reaches
            // the edges; with h = 37, y = 7 gives row 36.
            val py = min(h - 1, (h - 1) * y / max(steps - 1, 1))
            for (x in 0 until steps) {
                val px = min(w - 1, (w - 1) * x / max(steps - 1, 1))
                val c = bitmap.getPixel(px, py)
                // Rec. 601 luma weights on the RGB channels; alpha is ignored.
                val lum = 0.299 * ((c shr 16) and 0xFF) +
                    0.587 * ((c shr 8) and 0xFF) +
                    0.114 * (c and 0xFF)
                sum += lum
                sumSq += lum * lum
                n++
            }
        }
        if (n <= 1.0) return 0.0
        val mean = sum / n
        // Population variance, computed as the mean of squares minus the squared mean and clamped
        // at 0 against rounding error.
        return max(0.0, sumSq / n - mean * mean)
    }
}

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
                delay(LastScreenCapture.SETTLE_MS)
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
