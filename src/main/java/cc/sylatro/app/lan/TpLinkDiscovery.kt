/*
 * Builds a discovery query packet for TP-Link devices and turns replies into a display name and
 * service kind. query produces a 16-byte header followed by JSON carrying a freshly generated RSA
 * public key in PEM form. parse skips a reply's header, checks its status, and maps device_type to
 * a Hint, returning null on any failure.
 */
package cc.sylatro.app.lan

import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.CRC32
import kotlin.text.Charsets
import kotlin.text.take
import org.json.JSONObject

object TpLinkDiscovery {
    data class Hint(val name: String, val service: String)

    fun query(): ByteArray {
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        /**
         * The PEM body is Base64 split into 64-character lines.
         */
        val key = Base64.getMimeEncoder(64, byteArrayOf('\n'.code.toByte()))
            .encodeToString(generator.generateKeyPair().public.encoded)
        val plaintext = "-----BEGIN PUBLIC KEY-----\n$key\n-----END PUBLIC KEY-----\n"
        val json = JSONObject().put("params", JSONObject().put("rsa_key", plaintext)).toString()
            .toByteArray(Charsets.UTF_8)
        // 16-byte header followed by the JSON payload; bytes 12..15 are then replaced by the packet's CRC32
        val packet = ByteBuffer.allocate(16 + json.size)
            .put(2).put(0).putShort(1).putShort(json.size.toShort())
            .put(0x11).put(0).putInt(SecureRandom().nextInt()).putInt(0x5A6B7C8D)
            .put(json).array()
        /**
         * The checksum covers the whole packet while bytes 12..15 still hold the fixed value, so
         * this write must come last.
         */
        ByteBuffer.wrap(packet).putInt(12, CRC32().apply { update(packet) }.value.toInt())
        return packet
    }

    fun parse(bytes: ByteArray): Hint? = runCatching {
        require(bytes.size in 17..8192 && bytes[0].toInt() == 2)
        val root = JSONObject(String(bytes, 16, bytes.size - 16, Charsets.UTF_8))
        // A missing error_code defaults to -1 and is rejected.
        require(root.optInt("error_code", -1) == 0)
        val properties = root.getJSONObject("result")
        // An empty model leaves only the prefix after trim, so the name becomes just "Tapo".
        val model = NetworkDevices.cleanName(properties.optString("device_model")).take(60)
        when (properties.optString("device_type")) {
            "IOT.IPCAMERA", "SMART.IPCAMERA" -> Hint("Tapo $model".trim(), "tapo_camera")
            "SMART.TAPOHUB", "SMART.TAPOBULB", "SMART.TAPOPLUG" -> Hint("Tapo $model".trim(), "tplink_smart_device")
            "HOMEWIFISYSTEM" -> Hint("TP-Link Deco $model".trim(), "tplink_router")
            else -> Hint("TP-Link $model".trim(), "tplink_device")
        }
    }.getOrNull()
}
