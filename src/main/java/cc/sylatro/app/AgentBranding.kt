package cc.sylatro.app

import android.graphics.BitmapFactory
import android.util.Base64
import cc.sylatro.app.api.ApiError
import org.json.JSONObject

/** An agent's self-supplied display artwork (icon, wordmark): checking it and showing it. */
object AgentBranding {

    /** The largest decoded artwork. */
    const val MAX_BYTES = 128 * 1024

    private val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    /**
     * The value to store for [field] of a profile update: [current] when the body leaves it out,
     * null when it is JSON null or empty (removes the artwork), else the checked base64 PNG.
     * Throws [ApiError] 422 for anything that is not a PNG of at most 128 KiB.
     */
    fun asset(body: JSONObject, field: String, current: String?): String? {
        if (!body.has(field)) return current
        val value = body.opt(field)
        if (value == null || value == JSONObject.NULL) return null
        val text = (value as? String)?.trim() ?: throw ApiError(422, "invalid_parameter", "$field must be base64 text")
        if (text.isEmpty()) return null
        val bytes = try {
            Base64.decode(text, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            throw ApiError(422, "invalid_parameter", "$field is not valid base64")
        }
        if (bytes.size > MAX_BYTES) throw ApiError(422, "invalid_parameter", "$field is over 128 KiB")
        if (bytes.size < PNG.size || !bytes.copyOfRange(0, PNG.size).contentEquals(PNG))
            throw ApiError(422, "invalid_parameter", "$field must be a PNG image")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw ApiError(422, "invalid_parameter", "$field is not a readable image")
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /** The profile as agents see it: name and artwork, marked as self-supplied. */
    fun json(agent: Policy.Agent): JSONObject = JSONObject()
        .put("id", agent.id)
        .put("name", agent.name)
        .put("icon_base64", agent.iconBase64 ?: JSONObject.NULL)
        .put("wordmark_base64", agent.wordmarkBase64 ?: JSONObject.NULL)
        .put("verified", false)
}
