package cc.sylatro.app.api

/**
 * Where peers reach us. `magicDns` is the canonical host; `ip` is the
 * fallback address used when the DNS name can't be used. Either may be null.
 */
data class Address(
    val magicDns: String?,
    val ip: String?,
    val port: Int,
) {
    /** Best host for the canonical URL (DNS-first), or "<phone-not-on-tailscale>"
     *  when neither a DNS name nor an ip is known. */
    val host: String
        get() = magicDns ?: ip ?: "<phone-not-on-tailscale>"

    val baseUrl: String get() = "http://$host:$port/v1"

    /** The ip-fallback base URL, or null without an ip. */
    val ipBaseUrl: String? get() = ip?.let { "http://$it:$port/v1" }
}
