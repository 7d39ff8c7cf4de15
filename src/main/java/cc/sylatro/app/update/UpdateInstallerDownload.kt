/*
 * Downloads the update APK described by a manifest into the update cache directory, writing to a
 * .part file while feeding every chunk to a SHA-256 digest and reporting whole-percent progress
 * through onProgress. Checks run in stages: free space and URL and hash format before any
 * connection, status and Content-Length before reading, a per-chunk overrun check while reading,
 * then total size, digest, rename and archive verification afterwards. The request is passed to
 * Outbound.record in a finally block whether it succeeds or fails. The result is Ready or Refused,
 * and cancellation is rethrown after cleanup.
 */
package cc.sylatro.app.update

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.outbound.Outbound
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Stream the APK behind [manifest] into the cache, refusing oversized
 * streams before writing and verifying size plus SHA-256 afterwards. On
 * cancellation, refusal or failure the .part and target files are deleted.
 */
@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "ThrowsCount")
@OptIn(ExperimentalStdlibApi::class)
internal suspend fun CoroutineScope.downloadUpdate(
    manifest: UpdateLogic.Manifest,
    app: BridgeApp,
    onProgress: (Int) -> Unit,
): UpdateInstaller.Download {
    val host = UpdateLogic.hostOf(manifest.url)
    val dir = UpdateInstaller.cacheDir(app)
    // The random UUID keeps repeated or overlapping downloads of the same versionCode from sharing
    // file names.
    val target = File(dir, "sylatro-${manifest.versionCode}-${UUID.randomUUID()}.apk")
    val part = File(dir, "${target.name}.part")
    fun log(line: String) = UpdateInstaller.log(app, line)
    // Declared outside the try so the inner finally can record it and the checks after the stream
    // can compare it.
    var downloaded = 0L
    log("Update download started from $host: ${manifest.versionName} (${manifest.versionCode}), ${manifest.sizeBytes} bytes")
    return try {
        if (manifest.sizeBytes > dir.usableSpace) {
            throw UpdateInstaller.Refusal(UpdateLogic.Problem.STORAGE, "insufficient space for update")
        }
        if (!UpdateLogic.isSafeApkUrl(manifest.url) || !UpdateLogic.isValidSha256(manifest.sha256)) {
            throw UpdateInstaller.Refusal(UpdateLogic.Problem.UNSAFE_URL, "url host $host")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val conn = UpdateInstaller.open(
            manifest.url,
            "application/vnd.android.package-archive,application/octet-stream",
            UpdateInstaller.userAgent(app),
        )
        Outbound.check(manifest.url, "GET", "https")
        val meter = Outbound.Meter()
        val started = System.currentTimeMillis()
        // Stays null on success and is set only by the catch below, so the recorded entry carries
        // the failure reason.
        var error: String? = null
        try {
            meter.headers["User-Agent"] = UpdateInstaller.userAgent(app)
            try {
                val code = conn.responseCode
                meter.status = code
                meter.receivedType = conn.contentType
                if (code != HttpURLConnection.HTTP_OK) {
                    throw UpdateInstaller.Refusal(UpdateLogic.problemForStatus(code), "HTTP $code")
                }
                val announced = conn.contentLengthLong
                // contentLengthLong is -1 when the header is absent, so an unknown length passes
                // here and is enforced by the loop and the final size check.
                if (announced >= 0 && announced != manifest.sizeBytes) {
                    throw UpdateInstaller.Refusal(UpdateLogic.Problem.SIZE_MISMATCH, "Content-Length $announced")
                }
                // Progress is coerced into 0..100, so -2 never matches and the first chunk always
                // reports.
                var lastPercent = -2
                conn.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            // Throws CancellationException between reads, so a cancel stops at a
                            // chunk boundary and reaches the cleanup catch below.
                            coroutineContext.ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Compares against the remaining allowance so the .part file never
                            // grows past sizeBytes. For example, with sizeBytes 100000, 65536
                            // already downloaded and n 65536, the allowance is 34464 and the
                            // download is refused.
                            if (n > manifest.sizeBytes - downloaded) {
                                throw UpdateInstaller.Refusal(
                                    UpdateLogic.Problem.SIZE_MISMATCH, "longer than size_bytes",
                                )
                            }
                            downloaded += n
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            // For example, 32768 of 65536 bytes gives 50.
                            val percent = (downloaded.toDouble() / manifest.sizeBytes * 100).toInt().coerceIn(0, 100)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                        // Flushes to disk before the stream closes, so the later rename moves
                        // bytes that are already written.
                        output.fd.sync()
                    }
                }
            } finally {
                // Runs in the finally so a partial count is still recorded when a read throws.
                meter.receivedBytes = downloaded
                conn.disconnect()
            }
        } catch (t: Throwable) {
            // Produces the class name, followed by ": message" only when a message exists.
            error = "${t.javaClass.simpleName}${t.message?.let { ": $it" } ?: ""}"
            throw t
        } finally {
            Outbound.record(
                manifest.url,
                "GET",
                "https",
                meter.headers,
                meter.sent,
                meter.sent?.size?.toLong() ?: meter.sentBytes,
                meter.sentType,
                meter.status,
                meter.receivedBytes,
                meter.received,
                meter.receivedType,
                error,
                started,
            )
        }
        // Catches a cancel that arrived during the last read or the recording before the file is
        // accepted.
        coroutineContext.ensureActive()
        if (downloaded != manifest.sizeBytes) {
            throw UpdateInstaller.Refusal(UpdateLogic.Problem.SIZE_MISMATCH, "got $downloaded bytes")
        }
        // toHexString produces lowercase hex, so the manifest value is lowercased before
        // comparing.
        if (digest.digest().toHexString() != manifest.sha256.lowercase()) {
            throw UpdateInstaller.Refusal(UpdateLogic.Problem.CHECKSUM, "sha256 mismatch")
        }
        // renameTo signals failure by returning false rather than by throwing.
        if (!part.renameTo(target)) {
            throw UpdateInstaller.Refusal(UpdateLogic.Problem.STORAGE, "rename failed")
        }
        // Runs after the rename, so if it throws, the catches below delete the already renamed
        // target.
        UpdateInstaller.verifyArchive(app, target, manifest)
        log("Update download verified from $host: ${manifest.versionName} (${manifest.versionCode}), $downloaded bytes, checksum, package, version and signing certificate match")
        UpdateInstaller.Download.Ready(target, manifest)
    } catch (e: CancellationException) {
        part.delete()
        target.delete()
        log("Update download cancelled: ${manifest.versionName} (${manifest.versionCode})")
        throw e
    } catch (refusal: UpdateInstaller.Refusal) {
        part.delete()
        target.delete()
        UpdateInstaller.log(app, "Update refused: ${refusal.problem.name.lowercase()} (${refusal.detail}), ${manifest.versionName} (${manifest.versionCode}) from $host", "warn")
        UpdateInstaller.Download.Refused(refusal.problem)
    } catch (e: Exception) {
        part.delete()
        target.delete()
        UpdateInstaller.log(app, "Update download failed: ${e.javaClass.simpleName}, ${manifest.versionName} (${manifest.versionCode}) from $host", "warn")
        // IOException maps to NETWORK, and any other exception maps to STORAGE.
        UpdateInstaller.Download.Refused(
            if (e is IOException) UpdateLogic.Problem.NETWORK else UpdateLogic.Problem.STORAGE,
        )
    }
}
