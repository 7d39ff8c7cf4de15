package cc.sylatro.app.api

import java.io.OutputStream

import org.json.JSONObject

/** One dispatched response: JSON envelope, text, buffered bytes, or a streamed body. */
sealed class Reply {
    class Json(val body: JSONObject, val status: Int = 200) : Reply()
    class Text(val text: String, val contentType: String, val status: Int = 200) : Reply()
    /**
     * Only this variant carries extra response headers.
     */
    class Bytes(val bytes: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap()) : Reply()
    /**
     * The callback writes the body directly, so nothing is buffered here.
     */
    class Stream(val contentType: String, val write: (OutputStream) -> Unit) : Reply()
}
