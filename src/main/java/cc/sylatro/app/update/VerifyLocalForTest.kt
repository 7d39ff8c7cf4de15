/*
 * Checks a local APK as if it were a downloaded update by reading its package info, hashing it
 * with SHA-256, building a manifest from those values and passing the file and manifest to
 * UpdateInstaller.verifyArchive. A Refusal thrown at any step becomes a logged warning and a
 * Refused result, and success returns Ready.
 */
package cc.sylatro.app.update

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.core.Compat
import java.io.File
import java.security.MessageDigest

fun verifyLocalForTest(app: BridgeApp, file: File): UpdateInstaller.Download =
    try {
        // A null result means the file could not be parsed as an archive.
        val info = Compat.packageArchiveInfo(
            app.packageManager,
            file.absolutePath,
            0
        )
            ?: throw UpdateInstaller.Refusal(UpdateLogic.Problem.NOT_AN_APK, "unreadable archive")

        // SHA-256 of the file's bytes, used as the manifest checksum for verification.
        val digest = file.inputStream().use { input ->
            val messageDigest = MessageDigest.getInstance("SHA-256")
            // The buffer holds 65536 bytes, and read returns -1 at end of stream, which ends the
            // loop.
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                messageDigest.update(buffer, 0, read)
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            messageDigest.digest().joinToString("") { "%02x".format(it) }
        }

        // The checksum and size come from the file itself, and versionName falls back to "?" when
        // the archive has none.
        val manifest = UpdateLogic.Manifest(
            packageName = app.packageName,
            versionName = info.versionName ?: "?",
            versionCode = info.longVersionCode,
            url = "https://files.example/app/test.apk",
            sha256 = digest,
            sizeBytes = file.length(),
            publishedAt = null,
            notes = null
        )
        UpdateInstaller.verifyArchive(app, file, manifest)
        UpdateInstaller.log(
            app,
            "Update test file verified: ${manifest.versionName} (${manifest.versionCode}), " +
                "package, version and signing certificate match"
        )
        UpdateInstaller.Download.Ready(file, manifest)
    } catch (e: UpdateInstaller.Refusal) {
        UpdateInstaller.log(
            app,
            "Update test file refused: ${e.problem.name.lowercase()} (${e.detail})",
            "warn"
        )
        // Only Refusal is caught here, so other exceptions reach the caller.
        UpdateInstaller.Download.Refused(e.problem)
    }
