package cc.sylatro.app.feedback

import cc.sylatro.app.toHex
import java.security.MessageDigest
import java.util.Base64

/**
 * The signing scheme of install-key requests to the team backend: the text each request
 * signs, the signature header, and the install id derived from the public key.
 */
object InstallAuth {

    /** Prefix of every install id. */
    const val ID_PREFIX = "bgi_"

    /**
     * The text signed for one request: scheme, install id, method, path with query, time,
     * nonce and the SHA-256 of the body, one per line.
     */
    fun signingText(id: String, method: String, pathAndQuery: String, ts: Long, nonce: String,
                    body: ByteArray): String =
        "sylatro-install-v1\n$id\n${method.uppercase()}\n$pathAndQuery\n$ts\n$nonce\n" +
            MessageDigest.getInstance("SHA-256").digest(body).toHex()

    /**
     * Converts a DER-encoded ECDSA signature (SEQUENCE of two INTEGERs) into the fixed-width
     * r || s form (32 bytes each).
     */
    fun derToP1363(der: ByteArray, width: Int = 32): ByteArray {
        var pos = 0
        fun length(): Int {
            val first = der[pos++].toInt() and 0xff
            if (first < 0x80) return first
            var n = 0
            repeat(first and 0x7f) { n = (n shl 8) or (der[pos++].toInt() and 0xff) }
            return n
        }
        require(der[pos++].toInt() == 0x30) { "not a DER sequence" }
        length()
        val out = ByteArray(2 * width)
        repeat(2) { i ->
            require(der[pos++].toInt() == 0x02) { "not a DER integer" }
            val len = length()
            // A leading zero sign byte makes 33 bytes; only the low [width] bytes are kept,
            // right-aligned, so a short value keeps its leading zeros.
            val part = der.copyOfRange(pos, pos + len).takeLast(width).toByteArray()
            pos += len
            part.copyInto(out, width * i + width - part.size)
        }
        return out
    }

    /** The `X-Sylatro-Signature` header value: time, nonce and the Base64 signature. */
    fun signatureHeader(ts: Long, nonce: String, sig: ByteArray): String =
        "t=$ts,n=$nonce,s=${Base64.getEncoder().encodeToString(sig)}"

    /** The install id of an encoded public key: [ID_PREFIX] and the hex SHA-256 of the key, cut to 32. */
    fun installId(publicKey: ByteArray): String =
        ID_PREFIX + MessageDigest.getInstance("SHA-256").digest(publicKey).toHex().take(32)
}
