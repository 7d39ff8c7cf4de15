/*
 * Runs on-device Latin text recognition on one image, taken either from the device gallery by
 * media ID or from base64 data in the request body. The handler resolves the bytes, checks the
 * image's header dimensions against a pixel cap, and decodes a downsampled bitmap. It then bridges
 * the ML Kit task callback into a coroutine bounded by a 30-second timeout. Gallery reads need
 * both the global gallery setting and the calling agent's own gallery permission, and are capped
 * at 16 MB.
 */
package cc.sylatro.app.planned

import android.graphics.BitmapFactory
import android.content.ContentUris
import android.provider.MediaStore
import android.util.Base64

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.core.Compat

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import io.ktor.server.routing.Route

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

import java.io.FileNotFoundException

class OcrModule(app: BridgeApp) : Capability(app) {
    override val id = "ocr"
    override val titleRes = R.string.cap_ocr
    override val descriptionRes = R.string.cap_ocr_desc
    override val group = "photos"
    override val switchKey = "ocr"
    override val endpoints = listOf(PlannedEndpoints.OCR)

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(PlannedEndpoints.OCR) { req ->
                requireUsable()
                // When gallery_id is present it wins; data_base64 is only consulted when that key
                // is absent.
                val bytes = if (req.body.has("gallery_id")) {
                    if (!api.app.settings.isOn("gallery")) throw ErrorCatalog.error("capability_disabled", "Enable this agent's gallery access first.")
                    val agent = api.app.agents.get(req.agent!!.id)!!
                    if (!agent.allows("gallery")) throw ErrorCatalog.error("capability_disabled", "Enable this agent's gallery access first.")
                    // Non-numeric, zero or negative values such as "abc", "0" or "-5" all end in
                    // the same invalid_parameter error.
                    val id = req.body.optString("gallery_id").toLongOrNull()?.takeIf { it > 0 }
                        ?: throw ErrorCatalog.error("invalid_parameter", "gallery_id must be a positive image ID.")
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    // Read one byte past the limit so oversized photos can be detected
                    val data = try {
                        api.app.contentResolver.openInputStream(uri)?.use { Compat.readAtMost(it, MAX_IMAGE_BYTES + 1) }
                    } catch (e: SecurityException) {
                        throw ErrorCatalog.error("permission_denied", "This photo is outside your media grant.")
                    } catch (e: FileNotFoundException) {
                        throw ErrorCatalog.error("photo_not_found", "Photo unavailable.")
                    } ?: throw ErrorCatalog.error("photo_not_found", "Photo unavailable.")
                    // Because one extra byte is read, exactly 16,777,216 bytes passes and
                    // 16,777,217 is rejected.
                    if (data.size > MAX_IMAGE_BYTES) throw ErrorCatalog.error("payload_too_large", "OCR source images must be under 16 MB.")
                    data
                } else try {
                    // A missing data_base64 key and malformed base64 both surface as the single
                    // invalid_parameter error below.
                    Base64.decode(req.body.getString("data_base64"), Base64.DEFAULT)
                } catch (e: Exception) {
                    throw ErrorCatalog.error("invalid_parameter", "Provide gallery_id or image data_base64.")
                }
                // A bounds-only decode reads just the header to fill outWidth and outHeight
                // without allocating pixels; undecodable data leaves them non-positive.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // The product is computed in Long so large dimensions cannot overflow Int; for
                // example, 12000 x 9000 = 108,000,000 exceeds the 100,000,000 cap.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > MAX_IMAGE_PIXELS)
                    throw ErrorCatalog.error("invalid_parameter", "Use a supported image below 100 megapixels.")
                val decodeOptions = BitmapFactory.Options().apply {
                    // The sample size derived from the header bounds lets the full decode allocate
                    // only a subsampled bitmap.
                    inSampleSize = Rules.imageSampleSize(bounds.outWidth, bounds.outHeight)
                }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
                    ?: throw ErrorCatalog.error("invalid_parameter", "Image could not be decoded.")
                val text = withTimeout(30_000) {
                    suspendCancellableCoroutine<String> { cont ->
                        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                        // If the timeout cancels first, the recognizer is closed here; the
                        // completion listener may still run later, and its isActive check prevents
                        // a second resume.
                        cont.invokeOnCancellation { recognizer.close() }
                        recognizer.process(InputImage.fromBitmap(bitmap, 0)).addOnCompleteListener {
                            // The bitmap is released on success and failure alike, once ML Kit has
                            // finished with it.
                            bitmap.recycle()
                            recognizer.close()
                            if (!cont.isActive) return@addOnCompleteListener
                            if (it.isSuccessful) cont.resume(it.result.text)
                            else cont.resumeWithException(ErrorCatalog.error("not_supported", "On-device text recognition failed."))
                        }
                    }
                }
                // Only the Latin recognizer is used, so script is reported as a constant.
                Reply.Json(JSONObject().put("text", text).put("script", "Latin").put("on_device", true))
            }
        }
    }

    companion object {
        private const val MAX_IMAGE_BYTES = 16 * 1024 * 1024
        private const val MAX_IMAGE_PIXELS = 100_000_000L
    }
}
