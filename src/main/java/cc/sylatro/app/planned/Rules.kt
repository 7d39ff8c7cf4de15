/*
 * Validates request values and computes transfer and image limits for the planned capabilities.
 * The parameter checks return the accepted value or throw ErrorCatalog's invalid_parameter error
 * with a readable message.
 */
package cc.sylatro.app.planned

import cc.sylatro.app.api.ErrorCatalog
import org.json.JSONObject

object Rules {
    /**
     * Doubles a power-of-two divisor until both ceiling-divided edges fit maxEdge; 10000×3000 at
     * 4096 gives 5000 at size 2 and 2500×750 at size 4, so 4. require rejects non-positive sizes
     * and images over 100 million pixels.
     */
    fun imageSampleSize(width: Int, height: Int, maxEdge: Int = 4096): Int {
        require(width > 0 && height > 0 && width.toLong() * height <= 100_000_000L && maxEdge > 0)
        var size = 1
        while ((width + size - 1) / size > maxEdge || (height + size - 1) / size > maxEdge) size *= 2
        return size
    }
    /**
     * If the setting still equals what was last applied, the stored pre-change value is the
     * baseline; before 50, applied 80, current 80 gives 50, while current 70 gives 70.
     */
    fun leaseBaseline(current: Int, previousBefore: Int?, previousApplied: Int?): Int =
        if (previousBefore != null && previousApplied != null && current == previousApplied) previousBefore else current
    /**
     * Matches the APK MIME type case-insensitively or the extension; a name without a dot has an
     * empty extension.
     */
    fun installable(name: String, mime: String): Boolean =
        mime.equals("application/vnd.android.package-archive", true) ||
            name.substringAfterLast('.', "").lowercase() in setOf("apk", "apks", "xapk", "aab")
    fun integer(value: Any?, name: String, min: Int, max: Int, default: Int? = null): Int {
        // A null value with no default falls through and fails the check below.
        if (value == null && default != null) return default
        // Numeric strings are accepted, so "15" yields 15, while "abc", 15.5, NaN and infinity are
        // rejected.
        val number = when (value) { is Number -> value.toDouble(); is String -> value.toDoubleOrNull(); else -> null }
        if (number == null || !number.isFinite() || number % 1.0 != 0.0 || number < min || number > max)
            throw ErrorCatalog.error("invalid_parameter", "$name must be a whole number from $min to $max.")
        return number.toInt()
    }
    fun number(value: Any?, name: String, min: Double, max: Double): Double {
        // Only Number instances pass; strings and null are rejected and there is no default.
        val number = (value as? Number)?.toDouble()
        if (number == null || !number.isFinite() || number !in min..max)
            throw ErrorCatalog.error("invalid_parameter", "$name must be $min to $max.")
        return number
    }
    fun bool(b: JSONObject, name: String, default: Boolean): Boolean =
        if (!b.has(name)) default else (b.opt(name) as? Boolean)
            ?: throw ErrorCatalog.error("invalid_parameter", "$name must be true or false.")
    fun name(value: String): String {
        // Rejects blank names, names over 120 characters, "." and "..", either slash and control
        // characters; accepted names are returned unchanged.
        if (value.isBlank() || value.length > 120 || value == "." || value == ".." || value.any {
                it == '/' || it == '\\' || Character.isISOControl(it) })
            throw ErrorCatalog.error("invalid_parameter", "name must be a filename, 1–120 characters, without path separators.")
        return value
    }
    // Per-file, total and count limits; remote transfers are also limited overall and per agent.
    fun transferFits(
        totalBytes: Long, count: Int, remoteBytes: Long, remoteCount: Int,
        agentBytes: Long, agentCount: Int, incoming: Long, remote: Boolean
    ): Boolean = incoming <= 26_214_400L &&
        totalBytes + incoming <= 104_857_600L &&
        count < 100 && (!remote || (
            remoteBytes + incoming <= 52_428_800L &&
            remoteCount < 50 &&
            agentBytes + incoming <= 26_214_400L &&
            agentCount < 25))
}
