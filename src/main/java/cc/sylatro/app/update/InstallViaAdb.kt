/*
 * Installs a downloaded, size-checked APK over a local ADB shell. It builds copy, verify and
 * install commands, streams the file into the shell's folder, checks its checksum again there,
 * starts the install job, then polls that job's log until it reports success, failure or runs past
 * two minutes. Every failure other than cancellation goes through installFallback, which logs the
 * reason and returns AdbInstall.Fallback. The "adb_install_pending" preference holds the version
 * code once the copy is verified, and every later failure path removes it.
 */
package cc.sylatro.app.update

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.update.UpdateInstaller.AdbInstall
import cc.sylatro.app.update.UpdateInstaller.adbInstallAvailable
import cc.sylatro.app.update.UpdateInstaller.log
import cc.sylatro.app.update.UpdateInstaller.prefs
import cc.sylatro.app.update.UpdateLogic.Manifest
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Install a verified APK through the local ADB link. Every failure other
 * than cancellation ends in the same fallback, which hands the update to
 * Android's installer.
 */
internal suspend fun installViaAdb(
    manifest: Manifest,
    app: BridgeApp,
    file: File,
): AdbInstall {
    // For versionName "1.4" and versionCode 14 the label is "1.4 (14)".
    val label = "${manifest.versionName} (${manifest.versionCode})"
    if (!adbInstallAvailable(app)) {
        return installFallback(app, label, "no ADB link", level = "info")
    }
    val pkg = app.packageName
    // paths returns null for a package name it rejects, which ends in the fallback before any
    // shell work.
    val paths = AdbInstallLogic.paths(pkg, manifest.versionCode)
        ?: return installFallback(app, label, "unexpected package name")
    val launcher = app.packageManager
        .getLaunchIntentForPackage(pkg)?.component?.flattenToString()
    val copyCmd = AdbInstallLogic.writeCommand(paths.apk, manifest.sizeBytes)
    val verifyCmd = AdbInstallLogic.verifyCommand(paths.apk)
    // runCmd stays null when the package has no launch activity, so all three null checks below
    // share one fallback.
    val runCmd = launcher?.let { AdbInstallLogic.installCommand(pkg, paths, it) }
    if (copyCmd == null || verifyCmd == null || runCmd == null) {
        return installFallback(app, label, "unexpected launcher or path")
    }
    // Re-checks the local file against the manifest size before any ADB traffic, so a missing or
    // changed file is never sent.
    if (!file.exists() || file.length() != manifest.sizeBytes) {
        return installFallback(app, label, "verified file missing")
    }
    try {
        // The file is streamed into the shell with a two-minute limit.
        log(app, "Update over ADB: copying $label to the shell's folder")
        // A null result is treated as an unfinished copy.
        val written = app.adb.execWithInput(copyCmd, file, "__SYLATRO_WROTE__", 120_000)
        if (written == null) {
            return installFallback(app, label, "copy did not finish")
        }
        // Run the checksum there too. Catches a copy that was cut off
        // or got mangled on the way.
        val verify = app.adb.shell(verifyCmd, 30_000)
        if (verify.exitCode != 0 ||
            !AdbInstallLogic.verifyMatches(verify.output, manifest.sizeBytes, manifest.sha256)
        ) {
            // Cleanup runs inside runCatching so a failed rm cannot replace the checksum reason.
            runCatching { app.adb.shell("rm -f '${paths.apk}'", 10_000) }
            return installFallback(app, label, "copy did not match the verified checksum")
        }
        // Mark the install as pending; cleared again below if it fails.
        prefs(app).edit().putLong("adb_install_pending", manifest.versionCode).commit()
        log(app, "Update over ADB: checksum matches in the shell's folder; installing $label, Sylatro restarts by itself")
        val started = app.adb.shell(runCmd, 15_000)
        if (started.exitCode != 0) {
            prefs(app).edit().remove("adb_install_pending").apply()
            return installFallback(app, label, "install did not start (exit ${started.exitCode})")
        }
        // Poll the job's log for the verdict, for up to two minutes.
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            if (System.currentTimeMillis() >= deadline) {
                prefs(app).edit().remove("adb_install_pending").apply()
                return installFallback(app, label, "no result after 2 minutes")
            }
            // The wait comes before each read and is also a cancellation point; its
            // CancellationException is rethrown below.
            delay(2_000)
            // A failed read becomes null instead of throwing, so one bad poll does not end the
            // wait.
            val log = runCatching { app.adb.shell("cat '${paths.log}' 2>/dev/null", 10_000).output }
                .getOrNull()
            when (val state = AdbInstallLogic.parseLog(log)) {
                is AdbInstallLogic.JobState.Running -> {}
                is AdbInstallLogic.JobState.Failed -> {
                    prefs(app).edit().remove("adb_install_pending").apply()
                    // Clean our own work area when we can.
                    runCatching { app.adb.shell("rm -f '${paths.apk}' '${paths.log}'", 10_000) }
                    return installFallback(
                        app,
                        label,
                        "Android refused it: ${state.reason.take(80)}",
                    )
                }
                is AdbInstallLogic.JobState.Installed -> {
                    log(app, "Update over ADB installed $label")
                    // The pending mark is left in place on success.
                    return AdbInstall.Installed
                }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation must reach the caller unchanged, so this catch has to come before the
        // general Exception catch.
        throw e
    } catch (e: Exception) {
        prefs(app).edit().remove("adb_install_pending").apply()
        return installFallback(app, label, e.javaClass.simpleName)
    }
}

/**
 * Logs at "warn" unless the caller passes another level; the no-ADB case uses "info".
 */
private fun installFallback(
    app: BridgeApp,
    label: String,
    reason: String,
    level: String = "warn",
): AdbInstall {
    log(app, "Update over ADB not used: $reason; handing $label to Android's installer", level)
    return AdbInstall.Fallback(reason)
}
