package cc.sylatro.app.core

import cc.sylatro.app.toHex
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Key generation/verification + token redaction. A `brg_…` key is a secret.
 */
object Keys {
    const val PREFIX = "brg_"
    /**
     * 4 prefix characters plus 43: 32 random bytes in unpadded base64 take ceil(32*4/3) = 43
     * characters.
     */
    const val LENGTH = 47

    /**
     * Unanchored so scrub() finds keys inside longer text. WHOLE anchors the same pattern for
     * validation.
     */
    val PATTERN = Regex("${PREFIX}[A-Za-z0-9_-]{43}")
    private val WHOLE = Regex("^${PATTERN.pattern}$")

    /** Generate a fresh, presentation-ready key (RNG injectable for tests). */
    fun generate(rnd: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(32).also(rnd::nextBytes)
        // The URL-safe alphabet without padding yields exactly the [A-Za-z0-9_-] set that PATTERN
        // accepts.
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        return PREFIX + encoded
    }

    /** Random hex salt. */
    fun newSalt(rnd: SecureRandom = SecureRandom()): String =
        ByteArray(16).also(rnd::nextBytes).toHex()

    /** True only if [key] is a complete, well-formed key (not a prefix). */
    fun isWellFormed(key: String?): Boolean = key != null && WHOLE.matches(key)

    /** salted_hash = sha256(salt + ":" + key) as lowercase hex. */
    fun hash(salt: String, key: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray() encodes as UTF-8, so the hash is stable across locales.
        return digest.digest("$salt:$key".toByteArray()).toHex()
    }

    /** Constant-time verification of a key against a stored (salt, hash). */
    fun matches(salt: String, storedHash: String, key: String): Boolean =
        MessageDigest.isEqual(storedHash.toByteArray(), hash(salt, key).toByteArray())

    /** Short displayable identifier: the `brg_` prefix plus the first four characters. */
    fun displayPrefix(key: String): String = key.take(PREFIX.length + 4)

    /** Replace every full key found in [text] — the rule for any log/crash path. */
    fun scrub(text: String): String = PATTERN.replace(text, "${PREFIX}[redacted]")
}
