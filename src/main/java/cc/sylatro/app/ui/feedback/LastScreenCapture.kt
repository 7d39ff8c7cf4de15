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
import android.view.WindowManager
import kotlin.math.max
import kotlin.math.min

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
