/*
 * Checks LAN addresses and adapter actions. Private IPv4 strings are parsed into unsigned 32-bit
 * longs, which are then used to test subnet membership or to list a small subnet's hosts. Adapter
 * names map to their permitted actions.
 */
package cc.sylatro.app.lan

object LanRules {
    val adapters = setOf("shelly_gen1", "openwrt_ubus", "tapo_onvif")

    fun ipv4(host: String): Long? {
        val parts = host.split('.')
        if (parts.size != 4 || parts.any {
                !Regex("0|[1-9][0-9]{0,2}").matches(it) || it.toInt() > 255
            })
            return null
        val value = parts.map { it.toLong() }
        val privateAddress =
            value[0] == 10L ||
                (value[0] == 172L && value[1] in 16L..31L) ||
                (value[0] == 192L && value[1] == 168L)
        if (!privateAddress) return null
        return value.fold(0L) { acc, octet -> (acc shl 8) or octet }
    }

    fun host(value: Long) = (3 downTo 0).joinToString(".") {
        ((value ushr (it * 8)) and 0xff).toString()
    }

    fun onLink(host: String, local: String, prefix: Int): Boolean {
        val target = ipv4(host) ?: return false
        val address = ipv4(local) ?: return false
        if (prefix !in 1..30 || target == address) return false
        // For prefix 24 the mask is 0xffffff00, and the target must fall strictly between the
        // network and broadcast addresses without equalling the local one.
        val mask = (0xffff_ffffL shl (32 - prefix)) and 0xffff_ffffL
        val networkAddress = address and mask
        val broadcast = networkAddress or (mask.inv() and 0xffff_ffffL)
        return target > networkAddress && target < broadcast
    }

    fun boundedHosts(local: String, prefix: Int): List<String> {
        require(prefix in 24..30) {
            "Subnet inventory supports /24 through /30 only; supply explicit hosts on larger networks."
        }
        val address = requireNotNull(ipv4(local))
        val mask = (0xffff_ffffL shl (32 - prefix)) and 0xffff_ffffL
        val network = address and mask
        val broadcast = network or (mask.inv() and 0xffff_ffffL)
        return ((network + 1) until broadcast).filter { it != address }.map { host(it) }
    }

    fun actions(adapter: String) = when (adapter) {
        "shelly_gen1" -> listOf("status", "relay_on", "relay_off")
        "openwrt_ubus" -> listOf("status", "dhcp_leases")
        "tapo_onvif" -> listOf("status")
        else -> emptyList()
    }

    /**
     * Unknown adapters have an empty action list, so every action fails for them.
     */
    fun validateAction(adapter: String, action: String, channel: Int) {
        require(action in actions(adapter)) { "Unsupported action for this adapter." }
        require(channel in 0..3) { "channel must be 0..3." }
    }
}
