/*
 * Decides whether an address string is a Tailscale address: it trims and normalizes the text,
 * admits only numeric literals, parses them without a DNS lookup, then compares prefix bytes.
 */
package cc.sylatro.app.core

import java.net.InetAddress

/** Address checks for the Tailscale/tailnet transport. */
object Net {
    /** True for Tailscale addresses: 100.64.0.0/10 (IPv4) or fd7a:115c:a1e0::/48 (IPv6). */
    fun isTailnet(ip: String?): Boolean {
        val host = ip?.trim()?.removePrefix("/")?.substringBefore('%')?.removeSurrounding("[", "]")
            ?: return false
        // Hostnames fail this character check, so getByName below only ever parses a literal.
        val allowedLiteral = if (host.contains(':')) host.all { it.isDigit() || it in "abcdefABCDEF.:" }
        else host.all { it.isDigit() || it == '.' }
        if (host.isEmpty() || !allowedLiteral) return false
        val literal = runCatching { InetAddress.getByName(host).address }.getOrNull() ?: return false
        return when (literal.size) {
            // Masking the second byte with 0xc0 admits 100.64 through 100.127; 100.128 gives 0x80
            // and fails.
            4 -> (literal[0].toInt() and 0xff) == 100 && (literal[1].toInt() and 0xc0) == 0x40
            16 -> (literal[0].toInt() and 0xff) == 0xfd && (literal[1].toInt() and 0xff) == 0x7a &&
                (literal[2].toInt() and 0xff) == 0x11 && (literal[3].toInt() and 0xff) == 0x5c &&
                (literal[4].toInt() and 0xff) == 0xa1 && (literal[5].toInt() and 0xff) == 0xe0
            else -> false
        }
    }

    fun isIpv6(ip: String): Boolean = ip.contains(':')
}
