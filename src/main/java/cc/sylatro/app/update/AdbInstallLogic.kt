package cc.sylatro.app.update

/**
 * Pure policy for the update over ADB: when it may be offered, where the verified APK and the
 * install job's log go in the shell's folder, the shell commands that copy, check and install
 * it, and how the job's log reads. Every command quotes only paths built here from checked
 * parts; anything else gives null.
 */
object AdbInstallLogic {

    /** The shell's own folder, readable by the package manager. */
    const val DIR = "/data/local/tmp"

    /** Printed by the copy command once every byte is written. */
    const val WROTE_MARKER = "__SYLATRO_WROTE__"

    private val PACKAGE = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
    private val COMPONENT = Regex("^[A-Za-z][A-Za-z0-9_.]*/[A-Za-z0-9_.$]+$")
    private val SAFE_PATH = Regex("^$DIR/[A-Za-z0-9_.-]+$")
    private val SHA256 = Regex("^[0-9a-fA-F]{64}$")

    /** The APK copy and the install job's log for one version. */
    data class Paths(val apk: String, val log: String)

    /** Where the install job stands, as its log tells. */
    sealed class JobState {
        object Running : JobState()
        data class Failed(val reason: String) : JobState()
        object Installed : JobState()
    }

    /** The update over ADB is offered when the build supports it and a pairing exists that wasn't revoked. */
    fun available(supported: Boolean, paired: Boolean, revoked: Boolean): Boolean =
        supported && paired && !revoked

    /** The paths for [pkg] at [code]; null for a package name or version that can't be a path. */
    fun paths(pkg: String, code: Long): Paths? {
        if (!PACKAGE.matches(pkg) || code <= 0) return null
        val base = "$DIR/$pkg-update-$code"
        return Paths("$base.apk", "$base.log")
    }

    /** Copies exactly [size] bytes from stdin to [apk], then prints [WROTE_MARKER]. */
    fun writeCommand(apk: String, size: Long): String? {
        if (!SAFE_PATH.matches(apk) || size <= 0) return null
        return "head -c $size > '$apk' && echo $WROTE_MARKER"
    }

    /** Prints the size of [apk] in bytes, then its SHA-256 line. */
    fun verifyCommand(apk: String): String? {
        if (!SAFE_PATH.matches(apk)) return null
        return "stat -c %s '$apk' && sha256sum '$apk'"
    }

    /** Does the output of [verifyCommand] show [size] bytes with the digest [sha]? */
    fun verifyMatches(out: String, size: Long, sha: String): Boolean {
        if (!SHA256.matches(sha)) return false
        val lines = out.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.size < 2) return false
        return lines[0] == size.toString() &&
            lines[1].split(Regex("\\s+")).firstOrNull()?.lowercase() == sha.lowercase()
    }

    /**
     * Starts the install as a job detached from this session (the install ends Sylatro's
     * process): `pm install` writes its answer to the log, then Sylatro's [launcher] is started
     * again and the APK copy removed.
     */
    fun installCommand(pkg: String, paths: Paths, launcher: String): String? {
        if (!PACKAGE.matches(pkg) || !COMPONENT.matches(launcher)) return null
        if (!SAFE_PATH.matches(paths.apk) || !SAFE_PATH.matches(paths.log)) return null
        val job = "pm install -r -i $pkg '${paths.apk}' > '${paths.log}' 2>&1; " +
            "echo \\\"exit \\\$?\\\" >> '${paths.log}'; am start -n '$launcher' >/dev/null 2>&1; rm -f '${paths.apk}'"
        return "rm -f '${paths.log}'; nohup sh -c \"$job\" >/dev/null 2>&1 &"
    }

    /**
     * Reads the job's log: "Success" means installed, a "Failure" line or a non-zero exit means
     * failed; no log yet (null or empty) or no verdict yet means still running.
     */
    fun parseLog(log: String?): JobState {
        if (log.isNullOrBlank()) return JobState.Running
        val lines = log.lines().map { it.trim() }
        if (lines.any { it == "Success" || it.startsWith("Success") }) return JobState.Installed
        lines.firstOrNull { it.startsWith("Failure") || it.startsWith("Error") }
            ?.let { return JobState.Failed(it) }
        val exit = lines.lastOrNull { it.startsWith("exit ") }?.removePrefix("exit ")?.toIntOrNull()
        if (exit != null && exit != 0) {
            return JobState.Failed(lines.lastOrNull { it.isNotEmpty() && !it.startsWith("exit ") } ?: "exit $exit")
        }
        return JobState.Running
    }
}
