package cc.sylatro.app.feedback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

/*
 * Report screenshots as stored and uploaded: a JPEG whose longest edge is at most
 * FeedbackLimits.IMAGE_EDGE and whose size is at most FeedbackLimits.IMAGE_MAX_BYTES.
 */

/** Re-encodes [bmp] as a report JPEG; [bmp] itself is left untouched. */
fun bitmapToDownscaledJpeg(bmp: Bitmap): ByteArray {
    var edge = FeedbackLimits.IMAGE_EDGE
    while (true) {
        val longest = maxOf(bmp.width, bmp.height)
        val scaled = if (longest > edge) {
            val ratio = edge.toFloat() / longest
            Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * ratio).toInt()),
                maxOf(1, (bmp.height * ratio).toInt()), true)
        } else bmp
        try {
            // Lower the quality first, then the size, until the bytes fit.
            for (quality in intArrayOf(85, 70, 55, 40)) {
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() <= FeedbackLimits.IMAGE_MAX_BYTES || edge <= 64) return out.toByteArray()
            }
        } finally {
            if (scaled !== bmp) scaled.recycle()
        }
        edge = minOf(edge, longest) * 3 / 4
    }
}

/** Decodes image bytes (EXIF rotation applied) into a report JPEG; null when they are no picture. */
fun bytesToDownscaledJpeg(bytes: ByteArray): ByteArray? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    // Decode at the smallest power-of-two sample that still covers the target edge.
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= FeedbackLimits.IMAGE_EDGE) sample *= 2
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
        BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
    val rotation = runCatching { ExifInterface(bytes.inputStream()).rotationDegrees }.getOrDefault(0)
    val upright = if (rotation != 0) {
        Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height,
            Matrix().apply { postRotate(rotation.toFloat()) }, true)
    } else decoded
    return try {
        bitmapToDownscaledJpeg(upright)
    } finally {
        if (upright !== decoded) upright.recycle()
        decoded.recycle()
    }
}

/** Reads a picked image and turns it into a report JPEG; null when it can't be opened or decoded. */
fun loadDownscaledJpeg(ctx: Context, uri: Uri): ByteArray? {
    val bytes = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return null
    return bytesToDownscaledJpeg(bytes)
}
