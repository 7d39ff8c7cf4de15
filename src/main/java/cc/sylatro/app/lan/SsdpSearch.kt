package cc.sylatro.app.lan

/**
 * Sends an SSDP M-SEARCH for all service types to the standard multicast group.
 */
internal class SsdpSearch(private val discovery: LanDiscovery) {
    suspend fun search() = discovery.method("ssdp") {
        val request = buildString {
            append("M-SEARCH * HTTP/1.1\r\n")
            append("HOST: 239.255.255.250:1900\r\n")
            append("MAN: \"ssdp:discover\"\r\n")
            // MX 1 asks devices to reply within one second. The blank line ends the headers.
            append("MX: 1\r\nST: ssdp:all\r\n\r\n")
        }
        discovery.udp("239.255.255.250", 1900, request, "ssdp")
    }
}
