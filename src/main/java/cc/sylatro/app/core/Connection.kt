package cc.sylatro.app.core

/**
 * How an agent reaches the phone: straight over the tailnet, through the relay, or over the
 * tailnet from a host that runs Tailscale in userspace mode (it needs the helper script).
 * [id] is the stored and wire form, [label] the name the owner sees.
 */
enum class Connection(val id: String, val label: String) {
    DIRECT("direct", "Tailscale"),
    RELAY("relay", "Relay"),
    USERSPACE("userspace", "Tailscale, userspace host");

    companion object {
        /** The connection stored as [id]; an unknown or missing id reads as [DIRECT]. */
        fun of(id: String?): Connection = entries.firstOrNull { it.id == id } ?: DIRECT
    }
}
