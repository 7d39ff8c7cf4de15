package cc.sylatro.app.capability

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.Sizing
import java.io.ByteArrayOutputStream

/**
 * The sizing DECISION is [Sizing]; this is the Android mechanics: decode
 * bounds only (never the full bitmap first), downsample, bake EXIF rotation
 * in, fit the long edge, re-encode.
 */
object ImageUtil {

    /**
     * Prepare for the wire. [forceJpeg] re-encodes any non-JPEG source into a
     * JPEG even when nothing else would change; a JPEG source that needs no
     * other work is returned as is.
     */
    fun prepare(
        original: ByteArray,
        mime: String,
        spec: Sizing.Spec,
        forceJpeg: Boolean = false,
    ): Encoded {
        // EXIF orientation is baked into the pixels, so apply it in the decision.
        val rotation = runCatching {
            // Unreadable or missing EXIF counts as no rotation rather than failing the request.
            ExifInterface(original.inputStream()).rotationDegrees
        }.getOrDefault(0)

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
        // A bounds-only decode that cannot parse the bytes leaves the width unset (not positive),
        // so this is the only early decode check.
        if (bounds.outWidth <= 0) {
            throw ApiError(500, "internal_error", "Could not decode image")
        }

        // Oriented (upright) dimensions.
        val swapped = rotation % 180 != 0
        // For 90 or 270 degrees the stored width and height swap to give upright dimensions.
        val srcW = if (swapped) bounds.outHeight else bounds.outWidth
        val srcH = if (swapped) bounds.outWidth else bounds.outHeight

        val (tw, th) = Sizing.target(srcW, srcH, spec)
        // Re-encode when explicitly asked, even if the dimensions wouldn't
        // otherwise change. A JPEG source is not re-encoded for this alone.
        val reencodeForCopy = forceJpeg && mime != "image/jpeg"
        // Only the width is compared; the target is taken to keep the aspect ratio, so a height
        // change alone does not trigger work.
        val needsWork = tw != srcW || rotation != 0 || reencodeForCopy
        // spec.original wins even when a rotation or forced JPEG would apply, so the EXIF is left
        // unapplied.
        if (spec.original || !needsWork) return Encoded(original, srcW, srcH, mime)

        val sample = Sizing.sampleSize(maxOf(srcW, srcH), maxOf(tw, th))
        val decoded = BitmapFactory.decodeByteArray(
            original, 0, original.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw ApiError(500, "internal_error", "Could not decode image")

        val m = Matrix().apply {
            if (rotation != 0) postRotate(rotation.toFloat())
            // The decoded bitmap is still unrotated, so the side that becomes upright width is
            // height when swapped. If sampling gave 2000 px for a 1000 px target, ratio is 0.5.
            val ratio = tw.toFloat() / (if (swapped) decoded.height else decoded.width)
            // Only downscale; a sampled bitmap already at or below target is kept.
            if (ratio < 1f) postScale(ratio, ratio)
        }
        val transformed = Bitmap.createBitmap(
            decoded, 0, 0, decoded.width, decoded.height, m, true,
        )

        val out = ByteArrayOutputStream()
        transformed.compress(Bitmap.CompressFormat.JPEG, spec.quality, out)
        val bytes = out.toByteArray()

        val result = Encoded(bytes, transformed.width, transformed.height, "image/jpeg")
        // createBitmap can return the source itself for an identity transform, so recycle it once.
        if (transformed !== decoded) transformed.recycle()
        decoded.recycle()
        return result
    }
}
