package cc.sylatro.app.lancamera

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import cc.sylatro.app.api.ErrorCatalog
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray

/**
 * The owner's LAN cameras with their credentials, kept as lan/LanStore keeps devices: one
 * AES-GCM-encrypted JSON array in private shared preferences, the key in the Android Keystore.
 * Every write rewrites the list under a fresh IV; the synchronized methods keep read-modify-write
 * cycles whole.
 */
class LanCameras(context: Context) {
    private val prefs = context.getSharedPreferences("lan_cameras", Context.MODE_PRIVATE)

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    @Synchronized fun all(): List<LanCamera> {
        val encrypted = prefs.getString("data", null) ?: return emptyList()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.getDecoder().decode(prefs.getString("iv", ""))))
        val json = String(cipher.doFinal(Base64.getDecoder().decode(encrypted)))
        return JSONArray(json).let { array -> (0 until array.length()).map { LanCamera.fromJson(array.getJSONObject(it)) } }
    }

    /** The enrolled camera [id]; throws not_found when there is none (a removed camera). */
    operator fun get(id: String): LanCamera = all().firstOrNull { it.id == id }
        ?: throw ErrorCatalog.error("not_found", "Choose an enrolled camera from GET /v1/lan-cameras.")

    /** Adds [camera], or replaces the one with its id; at most 64, as LanStore keeps devices. */
    @Synchronized fun save(camera: LanCamera) {
        val cameras = all()
        require(cameras.size < MAX || cameras.any { it.id == camera.id })
        write(cameras.filterNot { it.id == camera.id } + camera)
    }

    @Synchronized fun remove(id: String) = write(all().filterNot { it.id == id })

    /**
     * Compare-and-swap: stores [new] in place of [old] only while the stored camera is still
     * exactly [old]; false when it changed or went away meanwhile.
     */
    @Synchronized fun replace(old: LanCamera, new: LanCamera): Boolean {
        val cameras = all()
        val index = cameras.indexOfFirst { it.id == old.id }
        if (index < 0 || cameras[index].json().toString() != old.json().toString()) return false
        write(cameras.toMutableList().also { it[index] = new })
        return true
    }

    private fun write(cameras: List<LanCamera>) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        if (!prefs.edit()
                .putString("iv", Base64.getEncoder().encodeToString(cipher.iv))
                .putString("data", Base64.getEncoder().encodeToString(
                    cipher.doFinal(JSONArray(cameras.map { it.json() }).toString().toByteArray())))
                .commit()
        ) error("Check failed.")
    }

    private companion object {
        const val ALIAS = "sylatro_lan_cameras"
        const val MAX = 64
    }
}
