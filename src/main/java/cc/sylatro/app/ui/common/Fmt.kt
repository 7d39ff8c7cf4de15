/*
 * Formats timestamps, sizes and durations as short display strings. The relative forms round
 * elapsed minutes down, clamp future times to zero and switch to an absolute day and month after a
 * week.
 */
package cc.sylatro.app.ui.common

import android.text.format.DateUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Fmt {
    fun ago(ts: Long, now: Long = System.currentTimeMillis()): String {
        if (ts <= 0L) return "never"
        // A future timestamp clamps to 0, so clock skew reads as 0m ago. For example, 150 minutes
        // gives h = 2 and "2h ago".
        val m = (now - ts).coerceAtLeast(0L) / 60_000
        if (m < 60) return "${m}m\u00A0ago"
        val h = m / 60
        if (h < 24) return "${h}h\u00A0ago"
        val d = h / 24
        return if (d < 7) "${d}d\u00A0ago"
        else SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ts))
    }

    /** Tight relative age: "now", "4m", "2h", "3d". */
    fun agoShort(ts: Long, now: Long = System.currentTimeMillis()): String {
        if (ts <= 0L) return "–"
        val m = (now - ts).coerceAtLeast(0L) / 60_000
        if (m < 1) return "now"
        if (m < 60) return "${m}m"
        val h = m / 60
        if (h < 24) return "${h}h"
        val d = h / 24
        return if (d < 7) "${d}d"
        else SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ts))
    }

    fun time(ts: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))

    fun dateTime(ts: Long): String =
        SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(ts))

    fun day(ts: Long): String = when {
        DateUtils.isToday(ts) -> "Today"
        // Adding one day and testing isToday matches a timestamp from the previous calendar day.
        DateUtils.isToday(ts + DateUtils.DAY_IN_MILLIS) -> "Yesterday"
        else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(ts))
    }

    fun bytes(n: Long?): String = when {
        n == null -> ""
        n < 1024 -> "$n B"
        // Sizes step by 1024, and KB rounds down, so 1536 gives "1 KB".
        n < 1024L * 1024 -> "${n / 1024} KB"
        else -> String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024))
    }

    fun duration(ms: Long?): String = when {
        ms == null -> ""
        // Values under a second keep two decimals, so 250 ms gives "0.25 s".
        ms < 1000 -> String.format(Locale.US, "%.2f s", ms / 1000.0)
        else -> String.format(Locale.US, "%.1f s", ms / 1000.0)
    }

    fun uptime(ms: Long): String {
        var m = ms / 60_000
        // For example, 125 minutes reads "Up 2h 5m".
        return if (m < 60) "Up ${m}m" else {
            val h = m / 60; m %= 60; "Up ${h}h ${m}m"
        }
    }
}
