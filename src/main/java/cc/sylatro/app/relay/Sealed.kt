/*
 * Seals and opens relay payloads with HPKE auth mode, so the ciphertext is both encrypted to the
 * peer and bound to the sender's own key pair. Key pairs are generated, saved as a base64 public
 * key plus raw private bytes, and rebuilt by restore. seal yields a JSON envelope of base64 enc
 * and ct, which open reads back; both sides must use the same info label and identical aad bytes.
 */
package cc.sylatro.app.relay

import java.util.Base64

import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.hpke.HPKEContextWithEncapsulation
import org.json.JSONObject

/** Sealed-envelope crypto for relay payloads: HPKE in auth mode, with the
 * envelope carried as a JSON object of base64 `enc` and `ct` fields. */
object Sealed {
    // HPKE auth mode, DHKEM(P-256, HKDF-SHA256), HKDF-SHA256, AES-128-GCM.
    private fun suite() = HPKE(
        HPKE.mode_auth,
        HPKE.kem_P256_SHA256,
        HPKE.kdf_HKDF_SHA256,
        HPKE.aead_AES_GCM128,
    )
    /**
     * Returns nothing; throws if the value is not base64 or not a valid suite public key.
     */
    fun validatePublic(value: String) {
        suite().deserializePublicKey(un64(value))
    }
    fun generate(): AsymmetricCipherKeyPair = suite().generatePrivateKey()
    fun publicKey(pair: AsymmetricCipherKeyPair): String = b64(suite().serializePublicKey(pair.public))
    fun privateKey(pair: AsymmetricCipherKeyPair): ByteArray = suite().serializePrivateKey(pair.private)
    fun restore(secret: ByteArray, `public`: String): AsymmetricCipherKeyPair =
        suite().deserializePrivateKey(secret, un64(`public`))

    /**
     * Each field goes on its own line after a fixed label; any mismatch between sender and
     * receiver makes open fail.
     */
    fun aad(device: String, agent: String, generation: String, id: String, deadline: Long, seq: Long, direction: String) =
        ("sylatro-relay-v1\n$device\n$agent\n$generation\n$id\n$deadline\n$seq\n$direction").toByteArray()

    fun open(pair: AsymmetricCipherKeyPair, peer: String, envelope: JSONObject, aad: ByteArray): ByteArray {
        val hpke = suite()
        // The receiver side needs the sender's public key to check the sender's authentication.
        val context = hpke.setupAuthR(
            un64(envelope.getString("enc")), pair, "sylatro-relay-v1".toByteArray(),
            hpke.deserializePublicKey(un64(peer)),
        )
        return context.open(aad, un64(envelope.getString("ct")))
    }

    fun seal(pair: AsymmetricCipherKeyPair, peer: String, plaintext: ByteArray, aad: ByteArray): JSONObject {
        val hpke = suite()
        val recipient = hpke.deserializePublicKey(un64(peer))
        // Each call makes a fresh encapsulation, sent as enc.
        val context: HPKEContextWithEncapsulation = hpke.setupAuthS(
            recipient, "sylatro-relay-v1".toByteArray(), pair,
        )
        return JSONObject()
            .put("enc", b64(context.encapsulation))
            .put("ct", b64(context.seal(aad, plaintext)))
    }

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    /**
     * Throws IllegalArgumentException on malformed base64.
     */
    fun un64(s: String): ByteArray = Base64.getDecoder().decode(s)
}
