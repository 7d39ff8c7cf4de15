package cc.sylatro.app.ui.feedback

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/*
 * Small bitmaps for thumbnails: decoded at a power-of-two sample, then scaled so the longest edge
 * is at most the asked edge. Null when the bytes or the file are no picture.
 */

/** Decodes the image file at [path] with its longest edge at most [maxEdge] pixels. */
fun decodeFileThumb(path: String, maxEdge: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    val decoded = BitmapFactory.decodeFile(path, sampled(bounds, maxEdge) ?: return null) ?: return null
    return fit(decoded, maxEdge)
}

/** Decodes image [bytes] (e.g. a report JPEG) with its longest edge at most [edge] pixels. */
fun decodeThumb(bytes: ByteArray, edge: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampled(bounds, edge) ?: return null)
        ?: return null
    return fit(decoded, edge)
}

/** Options for the largest power-of-two sample that still keeps the longest edge at [edge] or more. */
private fun sampled(bounds: BitmapFactory.Options, edge: Int): BitmapFactory.Options? {
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= edge) sample *= 2
    return BitmapFactory.Options().apply { inSampleSize = sample }
}

/** Scales [bmp] down so its longest edge is at most [edge]; a bitmap already small enough is kept. */
private fun fit(bmp: Bitmap, edge: Int): Bitmap {
    val longest = maxOf(bmp.width, bmp.height)
    if (longest <= edge || edge <= 0) return bmp
    val ratio = edge.toFloat() / longest
    val scaled = Bitmap.createScaledBitmap(
        bmp, maxOf(1, (bmp.width * ratio).toInt()), maxOf(1, (bmp.height * ratio).toInt()), true,
    )
    if (scaled !== bmp) bmp.recycle()
    return scaled
}
