/*
 * Builds the value of an HTTP Digest Authorization header from a server challenge, using MD5 only.
 * The fields function pulls the challenge's parameters into a map. The header function checks
 * them, hashes the user, realm and password with the method and URI, and then adds the qop and
 * opaque parts when the server sent them.
 */
package cc.sylatro.app.lancamera

import java.security.MessageDigest
import java.util.UUID

object CameraDigest {
    /**
     * Keys are lowercased, and quotes are stripped from quoted values. A bare value ends at a
     * comma or whitespace, and a repeated key keeps its last value. For example, realm="cam",
     * qop=auth gives realm→cam and qop→auth.
     */
    fun fields(challenge: String): Map<String, String> = Regex("""([a-zA-Z_]+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""")
        .findAll(challenge).associate { it.groupValues[1].lowercase() to (it.groups[2]?.value ?: it.groupValues[3]) }

    fun md5(input: String): String = MessageDigest.getInstance("MD5").digest(input.toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun header(
        challenge: String,
        method: String,
        uri: String,
        user: String,
        pass: String,
        nonceCount: Int = 1,
    ): String {
        // Input that is not a Digest challenge, or is over 4096 characters, fails with
        // IllegalArgumentException before any parsing.
        require(challenge.startsWith("Digest ", ignoreCase = true) && challenge.length <= 4096)
        val descriptor = fields(challenge)
        val realm = descriptor["realm"] ?: throw CameraFailure("Missing authentication realm.")
        val nonce = descriptor["nonce"] ?: throw CameraFailure("Missing authentication nonce.")
        val algorithm = descriptor["algorithm"] ?: "MD5"
        require(algorithm.equals("MD5", ignoreCase = true))
        // These values are placed inside quoted header parameters, so control characters, quotes
        // and backslashes are rejected.
        require(listOf(realm, nonce, user, uri).all { value -> value.all { it >= ' ' && it != '"' && it != '\\' } })
        val ha1 = md5("$user:$realm:$pass")
        val ha2 = md5("$method:$uri")
        val qop = descriptor["qop"]?.split(',')?.map(String::trim)
        require(qop == null || qop.contains("auth"))
        // For example, 1 becomes 00000001.
        val nc = "%08x".format(nonceCount)
        val cnonce = UUID.randomUUID().toString().replace("-", "")
        val response = md5(buildString {
            append(ha1).append(':').append(nonce)
            // Without qop the response is MD5(HA1:nonce:HA2). With qop it is
            // MD5(HA1:nonce:nc:cnonce:auth:HA2).
            if (qop == null) append(':') else append(':').append(nc).append(':').append(cnonce).append(":auth:")
            append(ha2)
        })
        val qopSection = if (qop == null) "" else ", qop=auth, nc=$nc, cnonce=\"$cnonce\""
        val opaque = descriptor["opaque"]?.also { value ->
            require(value.all { it >= ' ' && it != '"' && it != '\\' })
        }
        val opaqueSection = opaque?.let { ", opaque=\"$it\"" }.orEmpty()
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\"$qopSection$opaqueSection"
    }
}
