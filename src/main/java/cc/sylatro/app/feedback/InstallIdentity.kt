package cc.sylatro.app.feedback

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID

/**
 * This phone's identity to the server. Its own key in the Android
 * Keystore — the private half cannot be read out, only used to sign —
 * registered once together with its attestation chain.
 *
 * The install id is a fingerprint of THIS key, so trust is in the key, not in
 * a token.
 */
object InstallIdentity {

    private const val ALIAS = "sylatro-install-v1"
    private const val PREFS = "install_identity"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // --------------------------------------------------------------- status

    /** The id and trust the server last answered. */
    data class Status(val installId: String, val trust: String, val reason: String?)

    /**
     * Each access gets and loads a fresh KeyStore instance.
     */
    private val keys: KeyStore
        get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null either when no install id is stored, or when the key behind it is
     * gone from the Keystore.
     */
    fun status(ctx: Context): Status? {
        val p = prefs(ctx)
        val id = p.getString("install_id", null) ?: return null
        if (!keys.containsAlias(ALIAS)) return null
        // The default is non-null, so the !! cannot throw.
        return Status(id, p.getString("trust", "unverified")!!,
            p.getString("reason", null))
    }

    /**
     * Registers if needed — after a refusal, not again for a day, so a phone
     * the server refuses is not asked again on every call. Returns null when
     * not registered.
     */
    @Synchronized
    fun ensure(ctx: Context, base: String): Status? {
        // A stored id whose key has left the Keystore counts as unregistered, so registration runs
        // again.
        status(ctx)?.let { return it }
        val p = prefs(ctx)
        // Back off for a day after a refusal.
        if (System.currentTimeMillis() - p.getLong("refused_at", 0) < 24 * 60 * 60 * 1000)
            return null
        // A second try only after a 410 on the first: key and state are
        // dropped and a fresh challenge is fetched.
        repeat(2) {
            val cached = p.getString("challenge", null)
            // A cached challenge is reused only while its key still exists. Without the key, the
            // challenge is useless because the new key must be attested against a fresh one.
            val challenge = if (cached != null && keys.containsAlias(ALIAS)) cached
                else newChallenge(base)?.also {
                    // A fresh key, attested against the new challenge.
                    makeKey(Base64.getDecoder().decode(it))
                    // Cached before registering, so a retry reuses the same
                    // challenge and key.
                    p.edit().putString("challenge", it).commit()
                } ?: return null
            try {
                return register(ctx, base, challenge)
            } catch (e: Refused) {
                // Only a 410 on the first pass is retried. Any other refusal, or a 410 on the
                // second pass, starts the one-day back-off and reaches the caller.
                if (e.code != 410 || it != 0) {
                    p.edit().putLong("refused_at", System.currentTimeMillis()).commit()
                    throw e
                }
                // This deletes the key and clears the cached challenge, so the next pass fetches a
                // new challenge and makes a new key.
                forget(ctx)
            }
        }
        return null
    }

    /** Signed request headers; throws when the install is not registered. */
    fun headers(ctx: Context, method: String, pathAndQuery: String,
                body: ByteArray): Map<String, String> {
        val id = status(ctx)?.installId ?: error("install not registered")
        return signedHeaders(id, method, pathAndQuery, body)
    }

    /** Deletes the key and all stored state. */
    @Synchronized
    fun forget(ctx: Context) {
        // A failed delete is ignored so the stored state is still cleared.
        runCatching { keys.deleteEntry(ALIAS) }
        prefs(ctx).edit().clear().commit()
    }

    /** The attestation chain, each certificate as Base64-encoded DER. */
    fun chain(): List<String> = keys.getCertificateChain(ALIAS)
        ?.map { Base64.getEncoder().encodeToString(it.encoded) } ?: emptyList()

    /** Replaces the key with one attested against the given challenge. */
    fun makeKeyForTest(challenge: ByteArray) {
        runCatching { keys.deleteEntry(ALIAS) }
        makeKey(challenge)
    }

    // ------------------------------------------------------------- internals

    /** Encoded public half of the install key. */
    private fun publicKey(): ByteArray =
        keys.getCertificate(ALIAS).publicKey.encoded

    /** Install id and an ECDSA signature over the request. */
    private fun signedHeaders(id: String, method: String, pathAndQuery: String,
                              body: ByteArray): Map<String, String> {
        // Time and nonce go into the signed text as well as the header, so neither can change
        // without breaking the signature.
        val ts = System.currentTimeMillis()
        val nonce = UUID.randomUUID().toString()
        val sigInput = InstallAuth.signingText(id, method, pathAndQuery, ts, nonce, body)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.getKey(ALIAS, null) as PrivateKey)
            update(sigInput.toByteArray(Charsets.UTF_8))
            InstallAuth.derToP1363(sign())
        }
        return mapOf(
            "X-Sylatro-Install" to id,
            "X-Sylatro-Signature" to InstallAuth.signatureHeader(ts, nonce, signature),
        )
    }

    /**
     * Builds the KeyGenParameterSpec for one key-generation attempt,
     * varying attestation challenge and hardware backing.
     */
    private fun makeKeySpec(
        challenge: ByteArray,
        useChallenge: Boolean,
        strongBox: Boolean,
    ): KeyGenParameterSpec {
        val spec = KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            // Binds the attestation chain to the server's challenge.
            .apply { if (useChallenge) setAttestationChallenge(challenge) }
            .apply { if (strongBox) setIsStrongBoxBacked(true) }
            .build()
        return spec
    }

    /**
     * Generates the install key, falling back from StrongBox with
     * attestation, to attestation alone, to neither.
     */
    private fun makeKey(challenge: ByteArray) {
        // Only ProviderException moves on to the next shape; any other exception leaves at once.
        // The last shape has no challenge, so its chain is not bound to the server's challenge.
        for ((withChallenge, withStrongBox) in listOf(
            true to true, true to false, false to false)) {
            try {
                KeyPairGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                    .apply { initialize(makeKeySpec(challenge, withChallenge, withStrongBox)) }
                    .generateKeyPair()
                return
            } catch (e: ProviderException) { /* try the next shape */ }
        }
        // Reached only when all three shapes threw ProviderException.
        error("The Keystore couldn't make an install key.")
    }

    private fun post(url: String, body: ByteArray, headers: Map<String, String>):
            Pair<Int, String> {
        val request = Request.Builder()
            .url(url)
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .post(body.toRequestBody(JSON))
            .build()
        FeedbackUploader.client.newCall(request).execute().use {
            return it.code to (it.body?.string() ?: "")
        }
    }

    private fun newChallenge(base: String): String? {
        val (code, reply) =
            post("$base/v1/install/challenge", "{}".toByteArray(Charsets.UTF_8), emptyMap())
        // A client error other than 429 means no challenge; anything else
        // that isn't 200 is a failure worth retrying later.
        if (code in 400..499 && code != 429) return null
        // I/O errors from here and from register leave ensure without touching refused_at.
        if (code != 200) throw java.io.IOException("challenge HTTP $code")
        return JSONObject(reply).getString("challenge")
    }

    /**
     * Sends the public key and attestation chain, signed with the new key.
     */
    private fun register(ctx: Context, base: String, challenge: String): Status {
        val public = publicKey()
        val id = InstallAuth.installId(public)
        val payload = JSONObject()
            .put("public_key", Base64.getEncoder().encodeToString(public))
            .put("attestation_chain", JSONArray(chain()))
            .put("challenge", challenge)
            .put("app_version", "1.8.1686")
        // The legacy identity, where this phone has one.
        FeedbackUploader.existingIdentity(ctx)?.let { (legacyId, legacyKey) ->
            payload.put("legacy", JSONObject()
                .put("install_id", legacyId).put("key", legacyKey))
        }
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        // The signed path must match the path posted below, or the signature covers a different
        // request.
        val headers = signedHeaders(id, "POST", "/v1/install/register", body)
        val (code, reply) = post("$base/v1/install/register", body, headers)
        // Transient failures are I/O errors, not refusals.
        if (code == 429 || code >= 500)
            throw java.io.IOException("register HTTP $code")
        // A reply that isn't JSON becomes an empty object, so every optString below falls back to
        // its default.
        val json = runCatching { JSONObject(reply) }.getOrDefault(JSONObject())
        // Clock skew is reported as an I/O error, not as a refusal of this key.
        if (code == 401 && json.optString("error") == "clock_skew")
            throw java.io.IOException("register: phone clock is off")
        if (code != 200 && code != 201) {
            throw Refused(code, json.optString("message", "HTTP $code"))
        }
        val s = Status(
            json.optString("install_id", id),
            json.optString("trust", "unverified"),
            json.optString("reason", "").takeIf { it.isNotBlank() },
        )
        prefs(ctx).edit()
            .putString("install_id", s.installId)
            .putString("trust", s.trust)
            .putString("reason", s.reason)
            .remove("challenge") // the challenge is used up
            .commit()
        // Legacy state is dropped only after a successful registration, so a failed attempt can
        // still send it next time.
        FeedbackUploader.forgetLegacy(ctx)
        return s
    }

    /** The server refused the registration with this HTTP code. */
    class Refused(val code: Int, message: String) : Exception(message)
}
