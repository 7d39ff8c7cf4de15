package cc.sylatro.app.update

import java.math.BigInteger
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Pure policy for the self-updater: version comparison, the auto-check
 * clock, manifest parsing + trust checks, downloaded-archive re-validation,
 * and the auto-closing post-check screens.
 */
object UpdateLogic {

    // ── constants ──────────────────────────────────────────────────────
    const val MAX_MANIFEST_BYTES = 64 * 1024L
    /**
     * 86,400,000 ms.
     */
    const val DAY_MS: Long = 24 * 60 * 60 * 1000L
    const val PATH_PREFIX = "/bridget/"
    const val HOST = "updates.example"
    const val MANIFEST_URL = "https://$HOST${PATH_PREFIX}latest.json"

    /** How long the post-check lingers before auto-closing. */
    const val AUTO_CLOSE_MS: Long = 10_000L
    /** Fade duration. */
    const val FADE_MS: Long = 700L
    /** Cap on the manifest notes before they reach the dialog. */
    const val MAX_NOTES_CHARS = 2_000

    private val SHA256 = Regex("^[0-9a-fA-F]{64}$")
    private val VERSION_NAME = Regex("^[0-9A-Za-z.+_-]{1,32}$")

    // ── results ────────────────────────────────────────────────────────
    enum class Compare { NEWER, CURRENT, LOCAL_AHEAD, UNCOMPARABLE }

    enum class Problem {
        NETWORK,
        HTTP_STATUS,
        FORBIDDEN,          // 403
        REDIRECT,           // 3xx
        BAD_MANIFEST,       // not JSON / missing or malformed fields
        WRONG_PACKAGE,      // package != installed package
        UNSAFE_URL,         // url fails the allow-list
        BAD_SHA256,
        BAD_SIZE,
        SIZE_MISMATCH,
        CHECKSUM,
        NOT_AN_APK,         // archive has no package
        ARCHIVE_PACKAGE,    // archive re-validation, per field
        ARCHIVE_VERSION,
        NOT_NEWER,
        UNSIGNED,
        CERT_MISMATCH,
        STORAGE,
    }

    sealed class Parsed {
        data class Ok(val manifest: Manifest) : Parsed()
        data class Refused(val problem: Problem, val detail: String) : Parsed()
    }

    data class Manifest(
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val url: String,
        val sha256: String,
        val sizeBytes: Long,
        val publishedAt: String?,
        val notes: String?,
    )

    // ── version comparison ─────────────────────────────────────────────

    /**
     * NEWER only when both versions are positive and remote > installed.
     * This layer does not decide trust, only ordering.
     */
    fun compare(installed: Long, remote: Long): Compare = when {
        /**
         * A missing or zero code never reads as older or newer.
         */
        installed <= 0 || remote <= 0 -> Compare.UNCOMPARABLE
        remote > installed -> Compare.NEWER
        remote == installed -> Compare.CURRENT
        else -> Compare.LOCAL_AHEAD
    }

    // ── digests ────────────────────────────────────────────────────────

    /** SHA-256 is exactly 64 lowercase/uppercase hex characters. */
    fun isValidSha256(value: String?): Boolean = value != null && SHA256.matches(value)

    /** SHA-256 over bytes fed in pieces; [digest] is read once all of them are in. */
    class DigestStream {
        private val md = MessageDigest.getInstance("SHA-256")
        private var done: ByteArray? = null

        fun update(buf: ByteArray, off: Int, len: Int) {
            check(done == null) { "digest already read" }
            md.update(buf, off, len)
        }

        /** The SHA-256 of everything fed so far; feeding ends when it is first read. */
        val digest: ByteArray get() = done ?: md.digest().also { done = it }
    }

    /**
     * The problem with a downloaded file of [len] bytes and SHA-256 [digest] against the
     * manifest's [sha] and [size]: SIZE_MISMATCH, CHECKSUM, or null when both match.
     */
    fun verdict(sha: String, digest: ByteArray, len: Long, size: Long): Problem? = when {
        len != size -> Problem.SIZE_MISMATCH
        digest.joinToString("") { "%02x".format(it) } != sha.lowercase(Locale.ROOT) -> Problem.CHECKSUM
        else -> null
    }

    /**
     * Certificate digests → lowercase hex, with colons removed.
     * Not a well-formed SHA-256 → null.
     */
    fun normalizeCertDigest(d: String): String? {
        // "AB:CD:…" becomes "abcd…". Trimming happens after the colons are removed, so only outer
        // whitespace is forgiven.
        val hex = d.replace(":", "").trim().lowercase(Locale.ROOT)
        return if (isValidSha256(hex)) hex else null
    }

    /**
     * The installed certificate set matches the archive's when they are the same
     * non-empty set of well-formed digests.
     */
    fun certSetsMatch(archive: Collection<String>, installed: Collection<String>): Boolean {
        if (archive.isEmpty() || installed.isEmpty()) return false
        // The `return false` inside the lambda returns from certSetsMatch, so one malformed digest
        // fails the whole match. Comparing as sets ignores order and duplicates.
        val a = archive.map { normalizeCertDigest(it) ?: return false }.toSet()
        val b = installed.map { normalizeCertDigest(it) ?: return false }.toSet()
        return a == b
    }

    // ── URL allow-list ─────────────────────────────────────────────────

    /**
     * https, host == HOST, port 443 or absent, userinfo/query/fragment absent,
     * path starts `/bridget/`, contains no percent-escapes and no empty, `.` or
     * `..` segments, is longer than the prefix plus the suffix, and ends `.apk`.
     */
    fun isSafeApkUrl(url: String?): Boolean = isSafeUrl(url, ".apk")

    /** Same allow-list, for the manifest URL itself. */
    fun isSafeManifestUrl(url: String?): Boolean = isSafeUrl(url, ".json")

    private fun isSafeUrl(urlStr: String?, requiredSuffix: String): Boolean {
        // Leading or trailing whitespace is refused rather than trimmed, so the URL that is
        // checked is the one that gets used.
        if (urlStr == null || urlStr.length > 512 || urlStr != urlStr.trim()) return false
        val uri = runCatching { URI(urlStr) }.getOrNull() ?: return false
        // Opaque forms such as "https:foo" have no host to check.
        if (!uri.isAbsolute || uri.isOpaque) return false
        if (uri.scheme != "https") return false
        if (uri.rawUserInfo != null) return false
        if (uri.host != HOST) return false
        // -1 means no port was given.
        if (uri.port != -1 && uri.port != 443) return false
        if (uri.rawQuery != null || uri.rawFragment != null) return false
        val path = uri.rawPath ?: return false
        if (!path.startsWith(PATH_PREFIX)) return false
        if (!path.endsWith(requiredSuffix)) return false
        // Refusing every escape keeps the raw path equal to its decoded form, so an encoded
        // "%2e%2e" cannot get past the dot-segment check, which only sees raw text.
        if ('%' in path) return false
        // The path always starts with "/", so the first split element is empty and dropped; any
        // later empty segment means "//" or a trailing slash, e.g. "/bridget//x.apk" splits to
        // ["bridget", "", "x.apk"] and is refused.
        if (path.split('/').drop(1).any { it.isEmpty() || it == "." || it == ".." }) return false
        // Must name a file, not just the directory.
        if (path.length <= requiredSuffix.length + PATH_PREFIX.length) return false
        return true
    }

    // ── HTTP status classification ─────────────────────────────────────

    fun isRedirect(code: Int): Boolean = code in 300..399

    /**
     * 408, 429 and 5xx may succeed on retry; other statuses are treated as final.
     */
    fun isTransientHttpStatus(code: Int): Boolean = code == 408 || code == 429 || code in 500..599

    fun problemForStatus(code: Int): Problem = when {
        isRedirect(code) -> Problem.REDIRECT
        code == 403 -> Problem.FORBIDDEN
        else -> Problem.HTTP_STATUS
    }

    // ── manifest parsing + field validation ────────────────────────────

    /**
     * Parse and fully validate a manifest body. [installedPackage] is the
     * installed application ID; a different package is refused.
     */
    fun parseManifest(body: String, installedPackage: String): Parsed {
        val json = try {
            JSONObject(body)
        } catch (_: JSONException) {
            return Parsed.Refused(Problem.BAD_MANIFEST, "not JSON")
        }

        val packageName = json.optString("package", "")
        if (packageName.isEmpty()) return Parsed.Refused(Problem.BAD_MANIFEST, "no package")
        // Package is checked before any other field, so a manifest for another app is reported as
        // WRONG_PACKAGE even if its other fields are also malformed.
        if (packageName != installedPackage) return Parsed.Refused(Problem.WRONG_PACKAGE, "package $packageName")

        val versionName = json.optString("version_name", "")
        if (!VERSION_NAME.matches(versionName)) return Parsed.Refused(Problem.BAD_MANIFEST, "bad version_name")

        // longField accepts only JSON integers, so "5" as a string or 5.0 as a double is refused.
        val versionCode = longField(json, "version_code")
        // Zero or negative is refused here because compare treats such codes as UNCOMPARABLE, and
        // an update could never be judged NEWER.
        if (versionCode == null || versionCode <= 0) return Parsed.Refused(Problem.BAD_MANIFEST, "bad version_code")

        val url = json.optString("url", "")
        if (!isSafeApkUrl(url)) return Parsed.Refused(Problem.UNSAFE_URL, "url host ${hostOf(url)}")

        val sha = json.optString("sha256", "")
        if (!isValidSha256(sha)) return Parsed.Refused(Problem.BAD_SHA256, "bad sha256")

        val size = longField(json, "size_bytes")
        if (size == null || size <= 0) return Parsed.Refused(Problem.BAD_SIZE, "bad size_bytes")

        // Optional display fields, trimmed and length-bounded.
        val notes = json.optString("notes", "").trim().take(MAX_NOTES_CHARS).ifEmpty { null }
        val publishedAt = json.optString("published_at", "").trim().take(64).ifEmpty { null }

        // sha256 is lowercased so the stored digest has a single canonical form.
        return Parsed.Ok(
            Manifest(
                packageName = packageName,
                versionName = versionName,
                versionCode = versionCode,
                url = url,
                sha256 = sha.lowercase(Locale.ROOT),
                sizeBytes = size,
                publishedAt = publishedAt,
                notes = notes,
            ),
        )
    }

    /**
     * JSON number → Long, strictly: only whole-valued numbers that fit in a
     * Long are accepted; everything else is null.
     */
    private fun longField(json: JSONObject, key: String): Long? = when (val v = json.opt(key)) {
        is Int -> v.toLong()
        is Long -> v
        is BigInteger -> if (v.bitLength() < 64) v.toLong() else null
        else -> null // strings, booleans, doubles, missing, null
    }

    /**
     * For an unparseable or relative URL the host is null, which becomes "?".
     */
    fun hostOf(url: String?): String =
        runCatching { URI(url ?: "").host }.getOrNull() ?: "?"

    // ── auto-check clock ───────────────────────────────────────────────

    /**
     * Auto-check is due when no check has been recorded, the record lies in
     * the future (clock moved backwards), or at least 24 h have elapsed.
     */
    fun isAutoCheckDue(now: Long, lastCheck: Long): Boolean =
        lastCheck <= 0L || lastCheck > now || now - lastCheck >= DAY_MS

    // ── archive re-validation ──────────────────────────────────────────

    /**
     * Re-validates the downloaded archive's package and version against the
     * verified manifest and the installed app. null ⇒ no problem.
     */
    fun checkArchive(
        archivePackage: String?,
        archiveVersion: Long,
        manifest: Manifest,
        installedPackage: String,
        installedVersion: Long,
    ): Problem? = when {
        archivePackage == null -> Problem.NOT_AN_APK
        // Both package names are checked, so the archive has to agree with the installed app and
        // with the manifest.
        archivePackage != installedPackage || archivePackage != manifest.packageName -> Problem.ARCHIVE_PACKAGE
        archiveVersion != manifest.versionCode -> Problem.ARCHIVE_VERSION
        // The archive must be strictly newer than the installed version; an equal version, or an
        // installed code of 0 or less, gives NOT_NEWER.
        compare(installedVersion, archiveVersion) != Compare.NEWER -> Problem.NOT_NEWER
        else -> null
    }

    // ── user agent ─────────────────────────────────────────────────────

    /**
     * `Sylatro/<versionName> (Android <release>)` with safe characters only:
     * anything outside printable ASCII and parentheses is stripped, and each
     * part is length-bounded.
     */
    fun userAgent(versionName: String, androidRelease: String): String {
        // clean("14 (beta)") gives "14 beta". Parentheses are dropped because they would break the
        // "(Android …)" part, and an input that ends up empty becomes "?".
        fun clean(s: String): String =
            s.filter { it.code in 0x20..0x7e && it != '(' && it != ')' }.trim().take(32).ifEmpty { "?" }
        return "Sylatro/${clean(versionName)} (Android ${clean(androidRelease)})"
    }

    // ── lingering post-check screen ────────────────────────────────────

    /** Every screen, named once so the mapping below stays a `when` the compiler checks. */
    enum class Screen { CHECKING, UP_TO_DATE, LOCAL_AHEAD, NEWER, DOWNLOADING, READY, ERROR, DEBUG }

    /**
     * The up-to-date and local-ahead screens auto-close after [AUTO_CLOSE_MS];
     * every other screen stays open. null ⇒ stays open.
     */
    fun autoCloseAfterMs(screen: Screen): Long? = when (screen) {
        Screen.UP_TO_DATE -> AUTO_CLOSE_MS
        Screen.LOCAL_AHEAD -> AUTO_CLOSE_MS
        Screen.CHECKING,
        Screen.NEWER,
        Screen.DOWNLOADING,
        Screen.READY,
        Screen.ERROR,
        Screen.DEBUG,
        -> null
    }

    /**
     * Remaining fraction of the countdown bar, 1.0 → 0.0 over [totalMs],
     * clamped to 0..1; 0 when [totalMs] is not positive.
     */
    fun countdownFraction(elapsedMs: Long, totalMs: Long = AUTO_CLOSE_MS): Float =
        if (totalMs <= 0L) 0f
        else (1f - elapsedMs.toFloat() / totalMs.toFloat()).coerceIn(0f, 1f)
}
