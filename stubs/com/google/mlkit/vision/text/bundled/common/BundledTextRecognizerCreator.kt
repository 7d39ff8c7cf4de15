// Stand-in for com.google.mlkit.vision.text.bundled.common.BundledTextRecognizerCreator of ML Kit's bundled text
// recognition (com.google.mlkit:text-recognition-bundled-common, under com.google.mlkit:text-recognition): the engine
// that ML Kit's real TextRecognition client loads by this name (through DynamiteModule) and calls over its binder
// interface. The real one runs Google's native OCR pipeline (libmlkit_google_ocr_pipeline.so, Android only); this one
// writes the image to a PNG and hands it to the host's Tesseract (the `tesseract` command of Debian's tesseract-ocr),
// and returns its blocks, lines and words in the shape the library's Text is read from. Bitmap input only (what
// InputImage.fromBitmap gives); words carry no symbols.
package com.google.mlkit.vision.text.bundled.common

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.RemoteException
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zboa
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zboc
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zboe
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbf
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbog
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zboi
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbok
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbom
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbnx
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbnz
import java.io.File

class BundledTextRecognizerCreator : zboc() {
    override fun newTextRecognizer(context: IObjectWrapper): zboa =
        throw RemoteException("Please use newTextRecognizerWithOptions instead.")

    override fun newTextRecognizerWithOptions(context: IObjectWrapper, options: zbom): zboa = Recognizer()

    /** One recognizer: init, process (image + frame metadata -> text), release, as the client calls them. */
    private class Recognizer : zbnz() {
        /** Init: the engine must be there, as the real one loads its native library here. */
        override fun zbc() {
            val found = runCatching {
                val proc = ProcessBuilder(TESSERACT, "--version").redirectErrorStream(true).start()
                proc.inputStream.readBytes()
                proc.waitFor() == 0
            }.getOrDefault(false)
            if (!found) throw RemoteException("Text recognition engine unavailable: $TESSERACT")
        }

        override fun zbd() {}

        override fun zbe(image: IObjectWrapper, frame: zbnx): Array<zbf> =
            throw RemoteException("#recognizeBitmap should not be triggered from text thick client.")

        /** Process: the bitmap to a PNG, Tesseract's TSV (block, paragraph, line and word boxes) to Text's parcel. */
        override fun zbb(image: IObjectWrapper, frame: zbnx): zbok {
            val bitmap = ObjectWrapper.unwrap(image) as? Bitmap ?: throw RemoteException("Only bitmap images can be read here")
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val proc = ProcessBuilder(TESSERACT, png.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val tsv = proc.inputStream.bufferedReader().readLines()
                if (proc.waitFor() != 0) throw RemoteException("Text recognition failed")
                return parse(tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 })
            } finally {
                png.delete()
            }
        }

        /** TSV columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text. */
        private fun parse(rows: List<List<String>>): zbok {
            fun rect(r: List<String>) = r.subList(6, 10).map { it.toInt() }.let { (l, t, w, h) -> Rect(l, t, l + w, t + h) }
            fun corners(b: Rect) = listOf(Point(b.left, b.top), Point(b.right, b.top), Point(b.right, b.bottom), Point(b.left, b.bottom))
            val words = rows.filter { it[0] == "5" && it[11].isNotBlank() }
            val blocks = rows.filter { it[0] == "2" }.mapNotNull { block ->
                val lines = rows.filter { it[0] == "4" && it[2] == block[2] }.mapNotNull { line ->
                    val mine = words.filter { it.subList(2, 5) == line.subList(2, 5) }
                    if (mine.isEmpty()) return@mapNotNull null
                    val elements = mine.map { w ->
                        zbog(w[11], rect(w), corners(rect(w)), LANGUAGE, w[10].toFloat() / 100, 0f, emptyList<Any>())
                    }
                    val text = mine.joinToString(" ") { it[11] }
                    text to zboi(text, rect(line), corners(rect(line)), LANGUAGE, elements,
                        mine.map { it[10].toFloat() / 100 }.average().toFloat(), 0f)
                }
                if (lines.isEmpty()) return@mapNotNull null
                val text = lines.joinToString("\n") { it.first }
                text to zboe(text, rect(block), corners(rect(block)), LANGUAGE, lines.map { it.second })
            }
            return zbok(blocks.joinToString("\n") { it.first }, blocks.map { it.second })
        }
    }

    private companion object {
        const val TESSERACT = "tesseract"
        /** Tesseract's English model reads the Latin script without naming the language. */
        const val LANGUAGE = "und"
    }
}
