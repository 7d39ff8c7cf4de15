package cc.sylatro.app.capability

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64

import androidx.core.content.ContextCompat

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.Address
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req

import org.json.JSONObject

import java.time.Instant

import kotlinx.coroutines.sync.Mutex

/** The address this phone answers on: the first IPv4 bind, else the first bind at all. Called as
 *  `address(app)` or `app.address()`. */
val address = fun BridgeApp.(): Address {
    val l = listener.value
    // A colon marks an IPv6 literal, so IPv4 is preferred. With no binds at all, ip is null.
    val ip = l.boundTo.firstOrNull { ':' !in it } ?: l.boundTo.firstOrNull()
    // A port of 0 or less means nothing is bound yet, so the configured port is reported instead.
    return Address(l.magicDns, ip, if (l.port > 0) l.port else settings.port)
}

/** The installed versionName, "?" without one. Called as `appVersion(app)` or `app.appVersion()`. */
val appVersion = fun BridgeApp.(): String =
    packageManager.getPackageInfo(packageName, 0).versionName ?: "?"

/** An epoch-millis time as ISO-8601 in UTC, e.g. "2026-11-04T10:00:00Z". */
fun isoAt(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** Whether the runtime [permission] is currently granted. Called as `granted(ctx, permission)` or
 *  `ctx.granted(permission)`. */
val granted = fun Context.(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

// ════════════════════════════════════════════════════════════════════════════
//  Shared capture pieces
// ════════════════════════════════════════════════════════════════════════════

/** Base64 envelope + byte accounting + the 12 MB ceiling. */
fun Req.envelope(img: Encoded, at: String, atKey: String, photoId: String? = null): JSONObject {
    val b64 = Base64.encodeToString(img.bytes, Base64.NO_WRAP)
    // The limit applies to the base64 text, which is about 4/3 the byte count, so roughly 9 MB of
    // image already fails.
    if (b64.length > 12 * 1024 * 1024)
        throw ErrorCatalog.error(
            "payload_too_large",
            "The result is over 12 MB as base64. Ask for a smaller size, or add raw=1.",
            photoId?.let { mapOf("photo_id" to it) } ?: emptyMap(),
        )
    // Set only after the size check passes, and it counts raw bytes rather than base64 length.
    bytesOut = img.bytes.size
    return JSONObject()
        .put(atKey, at)
        .put("width_px", img.width).put("height_px", img.height)
        .put("format", when (img.mime) { "image/jpeg" -> "jpeg"; "image/png" -> "png"; "image/heic", "image/heif" -> "heic"; else -> img.mime.substringAfter('/') })
        .put("mime", img.mime).put("size_bytes", img.bytes.size)
        .put("data_base64", b64)
}

/** The two headers a kept image carries. */
fun keptHeaders(kept: JSONObject?): Map<String, String> = kept?.let {
    val stored = it.getJSONArray("stored")
    mapOf(
        "X-Sylatro-Capture-Id" to it.getString("capture_id"),
        "X-Sylatro-Stored" to (0 until stored.length()).joinToString(",") { i -> stored.getString(i) },
    )
} ?: emptyMap()

/** `raw=1` asks for the image bytes themselves instead of a base64 envelope. */
fun Req.wantsRaw(): Boolean = arg("raw").let { it == "1" || it == "true" || it == 1 || it == true }

fun Req.rawReply(img: Encoded, headers: Map<String, String>): Reply {
    // Raw bytes have no base64 growth, so this ceiling is higher than the envelope's.
    if (img.bytes.size > 40 * 1024 * 1024)
        throw ErrorCatalog.error("payload_too_large", "The image is over 40 MB. Ask for a smaller size.")
    bytesOut = img.bytes.size
    return Reply.Bytes(
        img.bytes, img.mime,
        headers + mapOf("X-Sylatro-Width" to img.width.toString(), "X-Sylatro-Height" to img.height.toString()),
    )
}

/** Why a capture can't run right now, checked in one order; null when it can. */
internal fun Capability.captureBlocked(app: BridgeApp, permission: String, ready: Boolean): String? = when {
    // Only the last segment of the permission name is kept, e.g. "permission:CAMERA".
    !granted(app, permission) -> "permission:${permission.substringAfterLast('.')}"
    !app.captureNotificationsOn() -> "notifications_off"
    !app.listener.value.running -> "listener_off"
    !ready -> "open_app_once"
    else -> null
}

/** Refuse rather than queue a second capture behind a first. */
internal suspend inline fun <T> ApiServer.withSensor(lock: Mutex, note: String, block: suspend () -> T): T {
    // tryLock never waits, so a second caller fails at once instead of queueing.
    if (!lock.tryLock())
        throw ErrorCatalog.error("sensor_busy", "A capture is already running. Retry in a few seconds.")
    val l = service.captureStarted(note)
    return try {
        block()
    } finally {
        // Runs even when block throws, so a failed capture is still ended before the lock is
        // released.
        service.captureEnded(l)
        lock.unlock()
    }
}

/** A bounded integer argument, failing with a message rather than clamping silently. */
internal fun intArg(r: Req, name: String, def: Int, min: Int, max: Int): Int {
    val v = r.query(name) ?: return def
    // A non-number and an out-of-range value fail alike. Only an absent argument gets def.
    return v.toIntOrNull()?.takeIf { it in min..max }
        ?: throw ErrorCatalog.error("invalid_parameter", "$name must be $min to $max.")
}
