/*
 * Keeps the relay settings in a private SharedPreferences file. It manages two keys in
 * AndroidKeyStore: a P-256 signing identity, and an AES-GCM key that wraps the private half of a
 * pair made by Sealed.generate. It also holds the relay agent list with hashed tokens, and it
 * rejects replayed messages by tracking sequence numbers and request ids per agent. Most
 * preference writes go through commit() inside check, so a failed write throws. The synchronized
 * methods share the agents list and the replay counters.
 */
package cc.sylatro.app.relay

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import cc.sylatro.app.BridgeApp
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.json.JSONArray
import org.json.JSONObject

class RelayStore(private val app: BridgeApp) {
    private val prefs = app.getSharedPreferences("relay_v1", Context.MODE_PRIVATE)
    private val alias = "sylatro-relay-identity-v1"
    /**
     * A fresh KeyStore is fetched on each access, and load(null) must run on it before
     * AndroidKeyStore can be queried.
     */
    private val keys get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    var enabled
        get() = prefs.getBoolean("enabled", false)
        set(value) {
            check(
                prefs.edit()
                    .putBoolean("enabled", value)
                    .commit()
            )
        }
    var base
        get() = prefs.getString("base", "") ?: ""
        set(value) {
            // Only https URLs with a host, no user info, query or fragment, and a path of /d/ plus
            // 8 to 128 letters, digits, underscores or hyphens are accepted. For example,
            // /d/abcd1234 passes, while /d/abc or an http scheme throws IllegalArgumentException.
            val uri = URI(value)
            require(
                uri.scheme == "https" && uri.host != null
                    && uri.userInfo == null && uri.query == null
                    && uri.fragment == null && uri.path.matches(
                        Regex("/d/[A-Za-z0-9_-]{8,128}")
                    )
            )
            // A changed base clears enrolled in the same commit, so the device must enroll again.
            // Setting the current value writes nothing.
            if (value != base) check(
                prefs.edit()
                    .putString("base", value)
                    .putBoolean("enrolled", false)
                    .commit()
            )
        }
    val device get() = app.platform.store.deviceId

    private fun identity() {
        // The key pair is generated only once and reused on later calls, so the public identity
        // stays stable across runs.
        if (keys.containsAlias(alias)) return
        KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        ).apply {
            initialize(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN
                        or KeyProperties.PURPOSE_VERIFY
                ).setAlgorithmParameterSpec(
                    ECGenParameterSpec("secp256r1")
                ).setDigests(KeyProperties.DIGEST_SHA256).build()
            )
            generateKeyPair()
        }
    }

    fun identityPublic(): String {
        identity()
        // The public key's encoded form is X.509 SubjectPublicKeyInfo, which enrollment sends as
        // identity_spki.
        return Sealed.b64(keys.getCertificate(alias).publicKey.encoded)
    }

    /**
     * The challenge proof, the self proof and sign differ only in their first-line label, so their
     * signed texts never coincide even when the device, nonce and time match.
     */
    fun challengeProof(): JSONObject {
        val nonce = UUID.randomUUID().toString()
        val at = System.currentTimeMillis()
        return JSONObject()
            .put("nonce", nonce)
            .put("at", at)
            .put(
                "signature",
                signText("sylatro-relay-challenge-v1\n$device\n$nonce\n$at")
            )
    }

    fun selfProof(): JSONObject {
        val nonce = UUID.randomUUID().toString()
        val at = System.currentTimeMillis()
        return JSONObject()
            .put("nonce", nonce)
            .put("at", at)
            .put(
                "signature",
                signText("sylatro-relay-enroll-v1\n$device\n$nonce\n$at")
            )
    }

    /**
     * Appends /d/ and the device id to the fixed host, giving a URL of the form that the base
     * setter checks.
     */
    fun defaultBase() = "https://relay.sample-host.example"
        .takeIf { it.isNotEmpty() }
        ?.let { "$it/d/$device" }
        ?: ""

    var enrolled
        get() = prefs.getBoolean("enrolled", enabled)
        set(value) {
            check(
                prefs.edit()
                    .putBoolean("enrolled", value)
                    .commit()
            )
        }

    fun sign(nonce: String, until: Long): String =
        signText("sylatro-relay-v1\n$device\n$nonce\n$until")

    private fun signText(text: String): String {
        identity()
        val raw = Signature.getInstance("SHA256withECDSA")
            .run {
                initSign(keys.getKey(alias, null) as PrivateKey)
                update(text.toByteArray())
                sign()
            }
        // Convert the DER-encoded signature into fixed-width r || s (32 bytes each).
        val seq = ASN1Sequence.getInstance(raw)
        val out = ByteArray(64)
        repeat(2) {
            val part = ASN1Integer.getInstance(
                seq.getObjectAt(it)
            ).positiveValue.toByteArray().takeLast(32).toByteArray()
            // Shorter values are right-aligned and left-padded with zeros. For example, a 31-byte
            // s is copied to offset 32 + 32 - 31 = 33, which leaves out[32] at zero.
            part.copyInto(out, 32 * it + 32 - part.size)
        }
        return Sealed.b64(out)
    }

    /**
     * The method is synchronized so that two first callers cannot each generate and save a
     * different pair. The AES key stays in the keystore and only wraps the secret kept in prefs.
     */
    @Synchronized
    fun hpke(): AsymmetricCipherKeyPair {
        val name = "sylatro-relay-wrap-v1"
        if (!keys.containsAlias(name)) {
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            ).apply {
                init(KeyGenParameterSpec.Builder(
                    name,
                    KeyProperties.PURPOSE_ENCRYPT
                        or KeyProperties.PURPOSE_DECRYPT
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE
                    ).build())
                generateKey()
            }
        }
        val key = keys.getKey(name, null)
        // When a wrapped secret is saved, it is decrypted with the saved IV and rebuilt with the
        // saved public key. Otherwise a fresh pair is made and saved.
        return prefs.getString("hpke_secret", null)?.let { encoded ->
            val cipher = Cipher.getInstance(
                "AES/GCM/NoPadding"
            ).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(128, Sealed.un64(prefs.getString("hpke_iv", "")!!))
                )
            }
            Sealed.restore(
                cipher.doFinal(Sealed.un64(encoded)),
                prefs.getString("hpke_public", "")!!
            )
        } ?: run {
            val fresh = Sealed.generate()
            // No IV is supplied, so the cipher chooses one, and cipher.iv is stored so the secret
            // can be decrypted later.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                .apply { init(Cipher.ENCRYPT_MODE, key) }
            check(
                prefs.edit()
                    .putString(
                        "hpke_secret",
                        Sealed.b64(cipher.doFinal(Sealed.privateKey(fresh)))
                    )
                    .putString("hpke_iv", Sealed.b64(cipher.iv))
                    .putString("hpke_public", Sealed.publicKey(fresh))
                    .commit()
            )
            fresh
        }
    }

    @Synchronized
    fun agents() = org.json.JSONArray(prefs.getString("agents", "[]")).let { values ->
        (0 until values.length()).map { values.getJSONObject(it) }
            .filter {
                // Rows are dropped when the agent is unknown (null never equals the string) or
                // when its keyHash no longer matches the stored generation, so a changed agent key
                // voids old grants.
                app.agents.get(it.optString("id"))?.keyHash ==
                    it.optString("generation")
            }
    }

    @Synchronized
    fun addAgent(
        id: String,
        mode: String,
        peer: String?,
        routes: Set<String>,
        tools: Set<String>,
    ): String {
        val agent = app.agents.get(id) ?: error("No such agent")
        require(mode in setOf("sealed", "connector"))
        require(agent.caps != null) {
            "Relay agents need explicit capability grants"
        }
        // Only sealed mode requires a valid peer key. Connector mode stores whatever peer it is
        // given, or an empty string.
        if (mode == "sealed") Sealed.validatePublic(peer.orEmpty())
        // Only the SHA-256 hex of the token is stored, so the value returned here is its only
        // plain copy.
        val token = "rly_${UUID.randomUUID()}${UUID.randomUUID()}"
        val row = JSONObject()
            .put("id", id).put("generation", agent.keyHash)
            .put("mode", mode).put("token_hash", hash(token))
            .put("peer", peer.orEmpty()).put("routes", JSONArray(routes.sorted()))
            .put("tools", JSONArray(tools.sorted()))
        check(
            prefs.edit().putString(
                "agents",
                org.json.JSONArray(agents().filter {
                    it.optString("id") != id
                } + row).toString()
            ).commit()
        )
        return token
    }

    @Synchronized
    fun remove(id: String) {
        check(
            prefs.edit().putString(
                "agents",
                org.json.JSONArray(agents().filter {
                    it.optString("id") != id
                }).toString()
            ).commit()
        )
        app.platform.invalidate(id)
    }

    @Synchronized
    fun claim(id: String, generation: String, seq: Long, requestId: String? = null): Boolean {
        val key = "seq:$id:$generation"
        // A sequence number must be positive and above the last accepted one for this id and
        // generation. After 5, both 5 and 3 return false and 6 passes. A new generation starts
        // again from 0.
        if (seq <= prefs.getLong(key, 0) || seq <= 0) return false
        val now = System.currentTimeMillis()
        val edit = prefs.edit()
        if (requestId != null) {
            val prefix = "rid:$id:$generation:"
            // A request id whose stored expiry is still in the future is a duplicate.
            if (prefs.getLong("$prefix$requestId", 0) > now) {
                return false
            }
            val current = prefs.all.filterKeys { it.startsWith(prefix) }
                .count { (it.value as? Long ?: 0L) > now }
            // No more than 400 unexpired request ids are kept per agent generation.
            if (current >= 400) {
                return false
            }
            // Expired request-id entries of every agent are removed in the same commit.
            prefs.all.filter {
                it.key.startsWith("rid:") && (it.value as? Long ?: 0L) <= now
            }.keys.forEach(edit::remove)
            // Each accepted request id is remembered for 24 hours (86,400,000 ms).
            edit.putLong("$prefix$requestId", now + 86_400_000)
        }
        // The sequence number and request-id changes commit together, so a false return leaves
        // both unchanged.
        check(edit.putLong(key, seq).commit())
        return true
    }

    fun enrollment() = JSONObject()
        .put("device_id", device)
        .put("identity_spki", identityPublic())
        .put("hpke_public", Sealed.publicKey(hpke()))

    companion object {
        // Returns lowercase hex, 64 characters for any input.
        fun hash(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
