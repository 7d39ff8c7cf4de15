/*
 * Checks for, downloads, verifies and installs updates to the running app over HTTPS. check() and
 * download() run checkUpdate and downloadUpdate on the IO dispatcher. A downloaded file travels as
 * Download.Ready, and reverify hashes it again against that same manifest before it is installed.
 * Installation then goes one of three ways: an ACTION_VIEW intent for Android's installer, a
 * PackageInstaller session that asks for no user action on Android 12 and up, or an ADB install.
 * Each path that replaces the app leaves a pending version code in the "update" preferences, and
 * reopenAfterSessionInstall or noteAdbInstallResult reads and clears it when the app next runs.
 */
package cc.sylatro.app.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BuildConfig
import cc.sylatro.app.R
import cc.sylatro.app.core.Compat
import cc.sylatro.app.outbound.Outbound
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The thin Android layer on UpdateLogic: fetch the manifest, stream the APK to
 * the private cache, verify the archive against the manifest, and hand it to
 * the system installer.
 *
 * Each request is recorded through Outbound; what lands in the diagnostics log
 * is versions, status codes, byte counts and reasons.
 */
object UpdateInstaller {

    private const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * Applied to each connection open() makes; the read timeout bounds each wait for data, not the
     * whole body.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val DIR = "updates"
    /**
     * 60 × 60,000 ms = 3,600,000 ms, one hour; cacheDir deletes cached files last modified before
     * that.
     */
    private const val STALE_MS = 60L * 60_000

    // -- manifest ------------------------------------------------------------

    sealed class Check {
        /**
         * Every outcome except Refused carries the parsed manifest, which is what download() takes
         * next.
         */
        data class Newer(val manifest: UpdateLogic.Manifest) : Check()
        data class UpToDate(val manifest: UpdateLogic.Manifest) : Check()
        data class LocalAhead(val manifest: UpdateLogic.Manifest) : Check()
        data class Refused(val problem: UpdateLogic.Problem) : Check()
    }

    /**
     * Refusal is an IOException, so each catch for Refusal must stay ahead of the catch for
     * Exception, or its specific problem is replaced by NETWORK.
     */
    suspend fun check(app: BridgeApp): Check = withContext(Dispatchers.IO) { checkUpdate(app) }

    // Throws Refusal rather than returning null, with a detail for the log.
    internal suspend fun fetchManifest(ua: String): String {
        // The loop ends only by return or throw, and runs at most twice: on the second pass any
        // non 200 status throws.
        var attempt = 0
        while (true) {
            attempt++
            val conn = open(UpdateLogic.MANIFEST_URL, "application/json", ua)
            Outbound.check(UpdateLogic.MANIFEST_URL, "GET", "https")
            // Collects what the finally block records for this attempt, whether it succeeds or
            // fails.
            val m = Outbound.Meter()
            val started = System.currentTimeMillis()
            var err: String? = null
            try {
                m.headers["User-Agent"] = ua
                val code = conn.responseCode
                m.status = code
                if (code == 200) {
                    // contentLengthLong is -1 when the server sends no length, so an unknown
                    // length passes here and readCapped enforces the cap.
                    val len = conn.contentLengthLong
                    if (len > UpdateLogic.MAX_MANIFEST_BYTES) {
                        throw Refusal(UpdateLogic.Problem.BAD_MANIFEST, "manifest too large")
                    }
                    val bytes = conn.inputStream.use { readCapped(it, UpdateLogic.MAX_MANIFEST_BYTES) }
                    m.receivedBytes = bytes.size.toLong()
                    m.received = bytes
                    m.receivedType = conn.contentType
                    // Decoded as UTF-8 whatever charset the Content-Type names.
                    return String(bytes, Charsets.UTF_8)
                }
                // A transient status on the first attempt gets one retry. Every
                // other non 200 fails straight through.
                if (attempt != 1 || !UpdateLogic.isTransientHttpStatus(code)) {
                    // For a status that isTransientHttpStatus accepts on attempt 1, nothing is
                    // thrown: the finally block logs, the 2 second delay runs, and attempt 2 opens
                    // a new connection.
                    throw Refusal(UpdateLogic.problemForStatus(code), "HTTP $code")
                }
            } catch (e: Throwable) {
                // A Refusal whose detail is "HTTP 404" logs as "Refusal: HTTP 404". The exception
                // is rethrown unchanged, so this catch only feeds the log.
                err = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}"
                throw e
            } finally {
                // Each attempt has its own connection, so a retry never reuses this one.
                conn.disconnect()
                // One line per attempt.
                Outbound.record(
                    UpdateLogic.MANIFEST_URL, "GET", "https",
                    m.headers, m.sent, m.sent?.size?.toLong() ?: m.sentBytes, m.sentType,
                    m.status, m.receivedBytes, m.received, m.receivedType,
                    err, started,
                )
            }
            // Reached only after a transient status on the first attempt.
            delay(2000L)
        }
    }

    /**
     * Only fetchManifest uses this cap, which is why the refusal is always BAD_MANIFEST.
     */
    private fun readCapped(input: InputStream, cap: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // Checked after each write, so at most one 8 KiB buffer past the cap is read before
            // refusing. With a cap of 1000, a 1000 byte body is returned and a 1001 byte body is
            // refused.
            if (out.size() > cap) throw Refusal(UpdateLogic.Problem.BAD_MANIFEST, "manifest too large")
        }
        return out.toByteArray()
    }

    internal fun open(url: String, accept: String, ua: String): HttpsURLConnection {
        // A URL ending in ".apk" goes through the APK host rules; anything else goes through the
        // manifest rules.
        val safe = if (url.endsWith(".apk")) UpdateLogic.isSafeApkUrl(url) else UpdateLogic.isSafeManifestUrl(url)
        if (!safe) throw Refusal(UpdateLogic.Problem.UNSAFE_URL, "url host ${UpdateLogic.hostOf(url)}")
        // The cast fails for any connection that is not HTTPS, and that becomes an UNSAFE_URL
        // refusal instead of a plain request.
        val conn = URL(url).openConnection() as? HttpsURLConnection
            ?: throw Refusal(UpdateLogic.Problem.UNSAFE_URL, "not https")
        // A 3xx reply comes back as its own status and goes through problemForStatus, so only the
        // URL checked above is ever fetched.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.useCaches = false
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", ua)
        conn.setRequestProperty("Accept", accept)
        // Asks for an uncompressed body, so Content-Length and the counted bytes describe the same
        // data.
        conn.setRequestProperty("Accept-Encoding", "identity")
        conn.setRequestProperty("Cache-Control", "no-cache")
        return conn
    }

    // -- download and verify -------------------------------------------------

    sealed class Download {
        /**
         * The manifest is the one the file was checked against; reverify checks it again with that
         * same manifest.
         */
        data class Ready(val file: File, val manifest: UpdateLogic.Manifest) : Download()
        data class Refused(val problem: UpdateLogic.Problem) : Download()
    }

    /**
     * Stream to the cache, hashing as we go, then verify the archive. A file
     * that fails verification is deleted.
     */
    suspend fun download(app: BridgeApp, m: UpdateLogic.Manifest, onProgress: (Int) -> Unit): Download =
        withContext(Dispatchers.IO) { downloadUpdate(m, app, onProgress) }

    /**
     * Fetches a fresh manifest instead of taking one. The file is never deleted here, and
     * exceptions other than Refusal propagate to the caller.
     */
    internal suspend fun verifyLocalForTest(app: BridgeApp, file: File): Download =
        withContext(Dispatchers.IO) {
            try {
                val m = when (val parsed = UpdateLogic.parseManifest(fetchManifest(userAgent(app)), app.packageName)) {
                    is UpdateLogic.Parsed.Ok -> parsed.manifest
                    is UpdateLogic.Parsed.Refused -> return@withContext Download.Refused(parsed.problem)
                }
                // The file is hashed in 64 KiB chunks, so it is never held in memory whole.
                val digest = UpdateLogic.DigestStream()
                file.inputStream().use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                    }
                }
                // verdict returns null only when hash and size both match. Archive parsing runs
                // only after that.
                UpdateLogic.verdict(m.sha256, digest.digest, file.length(), m.sizeBytes)?.let {
                    return@withContext Download.Refused(it)
                }
                verifyArchive(app, file, m)
                Download.Ready(file, m)
            } catch (e: Refusal) {
                log(app, "Sylatro local check was refused: ${e.detail}", "warn")
                Download.Refused(e.problem)
            }
        }

    /**
     * Re hash a cached APK and refuse it unless it still matches the manifest it
     * was checked against.
     */
    suspend fun reverify(app: BridgeApp, ready: Download.Ready): Download =
        withContext(Dispatchers.IO) {
            val file = ready.file
            val m = ready.manifest
            // The file is deleted on every refusal or error, so a bad copy cannot be used again.
            try {
                val digest = UpdateLogic.DigestStream()
                file.inputStream().use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                    }
                }
                UpdateLogic.verdict(m.sha256, digest.digest, file.length(), m.sizeBytes)?.let {
                    file.delete()
                    return@withContext Download.Refused(it)
                }
                // Throws Refusal for any package, version or certificate problem, which the first
                // catch handles.
                verifyArchive(app, file, m)
                ready
            } catch (e: Refusal) {
                file.delete()
                log(app, "Sylatro cached update was refused: ${e.detail}", "warn")
                Download.Refused(e.problem)
            } catch (e: Exception) {
                file.delete()
                log(app, "Sylatro cached update could not be checked: ${e.javaClass.simpleName}", "warn")
                Download.Refused(UpdateLogic.Problem.NETWORK)
            }
        }

    // Checks the archive's package, version and signing certificates against
    // the manifest and the installed app.
    internal fun verifyArchive(ctx: Context, file: File, m: UpdateLogic.Manifest) {
        val pm = ctx.packageManager
        // A file Android cannot parse as a package yields null and becomes NOT_AN_APK.
        val archive = Compat.packageArchiveInfo(pm, file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw Refusal(UpdateLogic.Problem.NOT_AN_APK, "unreadable archive")
        val current = Compat.packageInfo(pm, ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Returns null when the archive's package and version are acceptable against the manifest
        // and the installed version, else the problem to refuse with.
        UpdateLogic.checkArchive(
            archive.packageName, archive.longVersionCode, m,
            ctx.packageName, current.longVersionCode,
        )?.let { problem ->
            throw Refusal(problem, "archive ${archive.packageName} ${archive.longVersionCode}")
        }
        // Signers are compared only after package and version pass. An archive with no signer is
        // refused before any comparison.
        val ours = certDigests(archive)
        if (ours.isEmpty()) throw Refusal(UpdateLogic.Problem.UNSIGNED, "no signing certificate")
        val installed = certDigests(current)
        if (!UpdateLogic.certSetsMatch(ours, installed)) {
            throw Refusal(UpdateLogic.Problem.CERT_MISMATCH, "signing certificate differs")
        }
    }

    private fun certDigests(info: PackageInfo): List<String> {
        // No signing info gives an empty list, which verifyArchive treats as UNSIGNED.
        val signers = info.signingInfo?.apkContentsSigners ?: return emptyList()
        return signers.map {
            // One lowercase hex pair per byte, so each SHA-256 digest is 64 characters. A byte of
            // -1 formats as "ff".
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }
    }

    // -- handoff to the system installer -------------------------------------

    /**
     * Whether Sylatro may install apps; unknownSourcesIntent opens the settings
     * page for Sylatro to allow it.
     */
    fun canRequestInstalls(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /**
     * Opens the system toggle for this package only.
     */
    fun unknownSourcesIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))

    fun installIntent(ctx: Context, file: File): Intent {
        // getUriForFile throws IllegalArgumentException for a file outside the paths configured
        // for this authority.
        val uri: Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // The read grant is carried by the clip data as well as the flag.
            clipData = ClipData.newRawUri("apk", uri)
            // The receiving installer gets read access to this one content URI only.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun logInstallHandoff(app: BridgeApp, m: UpdateLogic.Manifest) =
        log(app, "Update handed to Android's installer: ${m.versionName} (${m.versionCode})")

    fun logInstallBlocked(app: BridgeApp) = log(
        app, "Update waiting: Install unknown apps is off for Sylatro; opened Android's page", "warn",
    )

    // -- update without Android's confirmation (PackageInstaller session) ----
    //
    // Android 12 and up. Anything that does not end in an install or in
    // Android's own confirm screen hands the update to Android's installer.

    fun sessionInstallAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * Returns Fallback for every case that does not end in an install or in Android's confirm
     * screen. Fallback never throws; only cancellation and non Exception throwables propagate.
     */
    suspend fun installViaSession(app: BridgeApp, file: File, m: UpdateLogic.Manifest): SessionInstall {
        val versionLabel = "${m.versionName} (${m.versionCode})"
        if (!sessionInstallAvailable()) {
            return installViaSessionFallback(app, versionLabel, "Android older than 12", level = "info")
        }
        // The length must equal the manifest size exactly; a file deleted or changed since
        // verification goes to Android's installer.
        if (!file.exists() || file.length() != m.sizeBytes) {
            return installViaSessionFallback(app, versionLabel, "verified file missing")
        }
        val installer = app.packageManager.packageInstaller
        // The receiver is registered before the session exists, so a status that arrives quickly
        // is not lost.
        val action = "${app.packageName}.UPDATE_SESSION_STATUS"
        // The session's status arrives on this receiver.
        val statusFuture = CompletableDeferred<Intent>()
        // complete() keeps only the first intent; later broadcasts are ignored.
        val statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                statusFuture.complete(intent)
            }
        }
        // Not exported, so only broadcasts sent within the app reach it. The PendingIntent below
        // targets this package.
        ContextCompat.registerReceiver(app, statusReceiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Stays -1 until createSession returns, which tells the error path whether there is a
        // session to abandon.
        var sessionId = -1
        try {
            // PackageInstaller's Binder calls and the file copy stay off Main.
            withContext(Dispatchers.IO) {
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(app.packageName)
                // On Android 12 and up this asks for no confirm screen. Android may still require
                // one, which arrives as STATUS_PENDING_USER_ACTION.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                sessionId = installer.createSession(params)
                // The pending keys are written with the synchronous commit() before
                // session.commit, because replacing the running package stops its process.
                installer.openSession(sessionId).use { session ->
                    file.inputStream().use { input ->
                        session.openWrite("base.apk", 0, file.length()).use { out ->
                            input.copyTo(out)
                            // The written bytes are flushed to storage before the stream closes
                            // and the session commits.
                            session.fsync(out)
                        }
                    }
                    // Read back by reopenAfterSessionInstall once the new version runs.
                    prefs(app).edit()
                        .putLong(KEY_SESSION_PENDING, m.versionCode)
                        .putLong(KEY_SESSION_AT, System.currentTimeMillis())
                        .commit()
                    // FLAG_MUTABLE lets the installer add EXTRA_STATUS and the other extras to
                    // this broadcast; setPackage keeps it inside the app.
                    val statusIntent = PendingIntent.getBroadcast(
                        app, 0, Intent(action).setPackage(app.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    )
                    log(app, "Update without Android's confirm: committing $versionLabel")
                    session.commit(statusIntent.intentSender)
                }
            }
            // 120,000 ms is two minutes. A null result means no status broadcast arrived in that
            // time.
            val reply = withTimeoutOrNull(120_000L) { statusFuture.await() }
            if (reply == null) {
                clearSessionPending(app)
                val install = installViaSessionFallback(app, versionLabel, "no answer from Android after 2 minutes")
                runCatching { app.unregisterReceiver(statusReceiver) }
                return install
            }
            // A reply with no status extra counts as STATUS_FAILURE and goes to the else branch.
            val status = reply.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val install = when (status) {
                PackageInstaller.STATUS_SUCCESS -> {
                    log(app, "Update without Android's confirm installed $versionLabel")
                    SessionInstall.Installed
                }
                // The pending keys are kept here, so a later confirmed install is still reported
                // by reopenAfterSessionInstall.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    IntentCompat.getParcelableExtra(reply, Intent.EXTRA_INTENT, Intent::class.java)
                        ?.let {
                            log(app, "Update: Android still asks to confirm $versionLabel; showing its box", "info")
                            SessionInstall.NeedsConfirm(it)
                        }
                        ?: run {
                            clearSessionPending(app)
                            installViaSessionFallback(app, versionLabel, "Android asked to confirm but gave no screen")
                        }
                }
                else -> {
                    // The message is cut to 80 characters for the log; a missing message becomes
                    // "status <code>".
                    val statusMessage = reply.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?: "status $status"
                    clearSessionPending(app)
                    installViaSessionFallback(app, versionLabel, "Android refused it: ${statusMessage.take(80)}")
                }
            }
            // unregisterReceiver throws if the receiver is already gone, hence runCatching on
            // every exit path.
            runCatching { app.unregisterReceiver(statusReceiver) }
            return install
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this catch the next one would turn
            // cancellation into a fallback. Here the receiver is only unregistered and the
            // exception rethrown.
            runCatching { app.unregisterReceiver(statusReceiver) }
            throw e
        } catch (e: Exception) {
            clearSessionPending(app)
            // An open session is abandoned so it does not stay behind. A session that was never
            // created is skipped.
            if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
            val install = installViaSessionFallback(app, versionLabel, e.javaClass.simpleName)
            runCatching { app.unregisterReceiver(statusReceiver) }
            return install
        } catch (e: Throwable) {
            // Anything else still unregisters the receiver before it goes on.
            runCatching { app.unregisterReceiver(statusReceiver) }
            throw e
        }
    }

    private fun installViaSessionFallback(
        app: BridgeApp,
        label: String,
        reason: String,
        level: String = "warn",
    ): SessionInstall.Fallback {
        // The reason is logged and also returned, so the caller gets the same text the log shows.
        log(app, "Update without Android's confirm not used: $reason; handing $label to Android's installer", level)
        return SessionInstall.Fallback(reason)
    }

    private fun clearSessionPending(app: BridgeApp) {
        // apply() is asynchronous, unlike the commit() that wrote these keys.
        prefs(app).edit().remove(KEY_SESSION_PENDING).remove(KEY_SESSION_AT).apply()
    }

    /**
     * After a session install, logs the outcome and opens Sylatro again when
     * the pending version is now installed.
     */
    fun reopenAfterSessionInstall(app: BridgeApp) {
        val p = prefs(app)
        val pending = p.getLong(KEY_SESSION_PENDING, 0L)
        val since = p.getLong(KEY_SESSION_AT, 0L)
        // Zero or missing means there is no session install to report.
        if (pending <= 0L) return
        // Cleared before any check, so the outcome is logged and Sylatro is reopened at most once
        // per install.
        clearSessionPending(app)
        // 600,000 ms is ten minutes. A commit made at T and read at T plus 11 minutes is dropped
        // silently, with the keys already cleared.
        if (System.currentTimeMillis() - since > 600_000L) return

        // 0 when the package info cannot be read, so any pending version then logs as not
        // finished.
        val now = installedVersionCode(app)
        if (now < pending) {
            log(app, "Update to $pending did not finish; still on $now", "warn")
            return
        }
        // Without a launcher intent nothing is logged, posted or started.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Falls back to the version code as text when no versionName can be read.
        val versionName = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        }.getOrNull() ?: now.toString()
        log(app, "Updated without Android's confirm: now on $versionName; opening Sylatro again")

        // Also post a notice that opens Sylatro.
        runCatching {
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // NOTICE_ID is both the request code and the notification id, so clearUpdatedNotice
            // cancels this same notice.
            val pi = PendingIntent.getActivity(app, NOTICE_ID, launch, flags)
            val notification = NotificationCompat.Builder(app, "notices")
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(app.getColor(R.color.brand_primary))
                .setContentTitle(app.getString(R.string.update_done_notice_title, versionName))
                .setContentText(app.getString(R.string.update_done_notice_text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(app).notify(NOTICE_ID, notification)
        }.onFailure { e ->
            log(app, "Couldn't post the updated notice: ${e.javaClass.simpleName}", "warn")
        }
        // A failure to start the activity is ignored; the notice posted above still opens Sylatro.
        runCatching { app.startActivity(launch) }
    }

    /** Removes the updated notice. */
    fun clearUpdatedNotice(ctx: Context) {
        runCatching { NotificationManagerCompat.from(ctx).cancel(NOTICE_ID) }
    }

    // -- update over ADB -----------------------------------------------------

    sealed class AdbInstall {
        /**
         * Mirrors SessionInstall but has no confirm case.
         */
        object Installed : AdbInstall()
        data class Fallback(val reason: String) : AdbInstall()
    }

    /**
     * Reads the same "adb" preferences, where a stored "revoked" flag makes the ADB path
     * unavailable.
     */
    fun adbInstallAvailable(app: BridgeApp): Boolean = AdbInstallLogic.available(
        true,
        app.adb.paired,
        app.getSharedPreferences("adb", Context.MODE_PRIVATE).getBoolean("revoked", false),
    )

    suspend fun installViaAdb(app: BridgeApp, file: File, m: UpdateLogic.Manifest): AdbInstall =
        // The ADB session runs off Main.
        withContext(Dispatchers.IO) { cc.sylatro.app.update.installViaAdb(m, app, file) }

    /**
     * Logs whether a pending update over ADB finished, then cleans up after it.
     */
    fun noteAdbInstallResult(app: BridgeApp) {
        // KEY_ADB_PENDING is only read and removed here.
        val p = prefs(app)
        val pending = p.getLong(KEY_ADB_PENDING, 0L)
        if (pending <= 0L) return
        // Removed before the version check, so each pending ADB install is reported once.
        p.edit().remove(KEY_ADB_PENDING).apply()
        val now = installedVersionCode(app)
        if (now >= pending) {
            log(app, "Updated over ADB without a confirm: now on version $now, Sylatro started again")
        } else {
            log(app, "Update over ADB to $pending did not finish; still on $now", "warn")
        }
        // null paths mean there is nothing to remove on the device.
        val paths = AdbInstallLogic.paths(app.packageName, pending)
        if (paths != null) {
            // The shell runs on a new IO scope this function does not wait for, so the cleanup may
            // still be running when it returns. A failure is ignored.
            CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                // Both paths are single quoted for the shell, with a 10,000 ms limit.
                runCatching { app.adb.shell("rm -f '${paths.apk}' '${paths.log}'", 10_000) }
            }
        }
    }

    // -- shared bits ---------------------------------------------------------

    internal fun prefs(ctx: Context) = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)

    /**
     * Every call also deletes files in the directory last modified over an hour ago, so callers
     * always get the directory already pruned.
     */
    internal fun cacheDir(ctx: Context): File {
        val d = File(ctx.cacheDir, DIR)
        d.mkdirs()
        // Anything older than STALE_MS is not for reuse.
        val cutoff = System.currentTimeMillis() - STALE_MS
        d.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
        return d
    }

    /** Keeps an interrupted download from taking space for ever. */
    fun cleanStale(ctx: Context) {
        // Called only for cacheDir's pruning; its result and any exception are discarded.
        runCatching { cacheDir(ctx) }
    }

    internal fun userAgent(ctx: Context): String {
        // "?" stands in when the version name cannot be read, so the user agent is always built.
        val v = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"
        return UpdateLogic.userAgent(v, Build.VERSION.RELEASE ?: "?")
    }

    /**
     * 0 on any failure, which compares below any positive pending version.
     */
    internal fun installedVersionCode(ctx: Context): Long =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }.getOrDefault(0L)

    /**
     * runCatching means a logging failure never breaks an update step.
     */
    internal fun log(app: BridgeApp, message: String, level: String = "info") = runCatching {
        app.log.system("diagnostic", "service", message, level)
    }

    sealed class SessionInstall {
        object Installed : SessionInstall()

        /** Android asks the user to confirm; [confirm] opens its screen. */
        data class NeedsConfirm(val confirm: Intent) : SessionInstall()

        /**
         * The reason is the same text installViaSessionFallback logs.
         */
        data class Fallback(val reason: String) : SessionInstall()
    }

    /** A typed refusal, with a detail for the log. */
    internal class Refusal(val problem: UpdateLogic.Problem, val detail: String) : IOException(detail)

    /**
     * Hold the pending version code and the commit time; installViaSession writes them,
     * reopenAfterSessionInstall reads them, and clearSessionPending removes both.
     */
    private const val KEY_SESSION_PENDING = "session_install_pending"
    private const val KEY_SESSION_AT = "session_install_at"
    private const val KEY_ADB_PENDING = "adb_install_pending"
    /**
     * Shared by the notice's PendingIntent request code and its notification id.
     */
    private const val NOTICE_ID = 2829
}
