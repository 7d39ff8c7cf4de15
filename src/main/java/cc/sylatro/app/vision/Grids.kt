package cc.sylatro.app.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object Grids {
    /**
     * Frame -> [FrameDiff] input: decodes the JPEG subsampled by 8, scales it
     * to a square grid and converts each pixel to a grey level. Returns null
     * when the bytes can't be decoded.
     */
    fun fromJpeg(bytes: ByteArray): IntArray? {
        // Decodes at 1/8 per side, keeping the bitmap small before it is scaled to 32x32.
        val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        // FrameDiff indexes y*SIZE+x, so the grid must be square.
        val sq = Bitmap.createScaledBitmap(src, FrameDiff.SIZE, FrameDiff.SIZE, true)
        val px = IntArray(FrameDiff.SIZE * FrameDiff.SIZE)
        sq.getPixels(px, 0, FrameDiff.SIZE, 0, 0, FrameDiff.SIZE, FrameDiff.SIZE)
        // createScaledBitmap can return src itself, so sq is recycled only when it is a separate
        // bitmap.
        if (sq !== src) sq.recycle()
        src.recycle()
        // Integer luma with weights 299/587/114 per mille keeps the result in 0..255. White gives
        // 255.
        return IntArray(px.size) { i ->
            val c = px[i]
            (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
        }
    }
}
