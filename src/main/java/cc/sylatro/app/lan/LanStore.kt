/*
 * Keeps the device list as one AES-GCM-encrypted JSON array in private shared preferences, with
 * the key held in the Android Keystore under a fixed alias. Reads decrypt and parse the whole
 * list, while save and remove rewrite it in full under a fresh IV. The synchronized methods stop
 * read-modify-write cycles from interleaving within one instance.
 */
package cc.sylatro.app.lan

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray

class LanStore(context: Context) {
    private val prefs = context.getSharedPreferences("lan_devices", Context.MODE_PRIVATE)

    /**
     * Reuses the key stored under the alias if present; otherwise it creates a GCM, no-padding AES
     * key that is used for both encryption and decryption.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("sylatro_lan_devices", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                "sylatro_lan_devices",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    @Synchronized fun all(): List<LanDevice> {
        val encrypted = prefs.getString("data", null) ?: return emptyList()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The stored IV and the 128-bit tag length must match what write used, or doFinal throws.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.getDecoder().decode(prefs.getString("iv", ""))),
        )
        val json = String(cipher.doFinal(Base64.getDecoder().decode(encrypted)))
        return JSONArray(json).let { array ->
            (0 until array.length()).map { LanDevice.read(array.getJSONObject(it)) }
        }
    }

    @Synchronized fun save(device: LanDevice) {
        // Caps the list at 64 devices, though an existing id may still be replaced at the cap.
        require(all().size < 64 || all().any { it.id == device.id })
        write(all().filterNot { it.id == device.id } + device)
    }

    @Synchronized fun remove(id: String) = write(all().filterNot { it.id == id })

    private fun write(devices: List<LanDevice>) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The cipher generates its own IV, which is stored alongside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // commit writes synchronously, and a false result throws instead of silently losing the
        // update.
        if (!prefs.edit()
                .putString("iv", Base64.getEncoder().encodeToString(cipher.iv))
                .putString(
                    "data",
                    Base64.getEncoder().encodeToString(
                        cipher.doFinal(JSONArray(devices.map { it.stored() })
                            .toString().toByteArray()),
                    ),
                )
                .commit()
        ) error("Check failed.")
    }
}
