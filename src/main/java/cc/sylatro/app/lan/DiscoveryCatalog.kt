/*
 * Holds a fixed table of mDNS service types, each paired with a display label and a group heading,
 * and offers two lookups over it. label maps a type to its label, and summary renders the whole
 * table as grouped text ending with a fixed line about other discovery methods.
 */
package cc.sylatro.app.lan

object DiscoveryCatalog {
    const val VERSION = 1
    const val BATCH_MILLIS = 2_000L
    const val BATCH_SIZE = 6

    /**
     * One catalog row: the mDNS service type, the name shown for it, and the heading that summary
     * files it under.
     */
    data class Service(val type: String, val label: String, val group: String)

    /**
     * Order matters here: label returns the first matching row, and summary lists groups in the
     * order they first appear.
     */
    val mdns = listOf(
        Service("_linkplay._tcp.", "WiiM / LinkPlay", "Audio & video"),
        Service("_googlecast._tcp.", "Google Cast", "Audio & video"),
        Service("_airplay._tcp.", "", "Audio & video"),
        Service("_raop._tcp.", "", "Audio & video"),
        Service("_spotify-connect._tcp.", "Spotify Connect", "Audio & video"),
        Service("_sonos._tcp.", "Sonos", "Audio & video"),
        Service("", "Camera stream", "Cameras"),
        Service("_androidtvremote2._tcp.", "Android TV remote", "Audio & video"),
        Service("_mediaremotetv._tcp.", "Apple TV remote", "Audio & video"),
        Service("", "Network printing", "Printers"),
        Service("_ipps._tcp.", "Secure network printing", "Printers"),
        Service("_printer._tcp.", "Network printing", "Printers"),
        Service("_pdl-datastream._tcp.", "Direct printing", "Printers"),
        Service("_shelly._tcp.", "Shelly", "Smart home"),
        Service("", "Philips Hue", "Smart home"),
        Service("", "", "Smart home"),
        Service("_matter._tcp.", "Matter", "Smart home"),
        Service("_matterc._udp.", "Matter setup", "Smart home"),
        Service("_home-assistant._tcp.", "Home Assistant", "Smart home"),
        Service("_esphomelib._tcp.", "", "Smart home"),
        Service("_wled._tcp.", "WLED lighting", "Smart home"),
        Service("", "", "Smart home"),
        Service("", "File sharing", "Computers & storage"),
        Service("_adisk._tcp.", "Network storage", "Computers & storage"),
        Service("_ssh._tcp.", "Secure remote access", "Computers & storage"),
        Service("_sftp-ssh._tcp.", "Secure file transfer", "Computers & storage"),
        Service("", "Screen sharing", "Computers & storage"),
        Service("", "Remote desktop", "Computers & storage"),
        Service("_http._tcp.", "Web service", "Web services"),
        Service("_https._tcp.", "Secure web service", "Web services"),
    )

    /**
     * Yields null when no row's type matches the argument.
     */
    fun label(type: String): String? =
        mdns.firstOrNull { it.type.trimEnd(*charArrayOf()) == type.trimEnd(*charArrayOf()) }?.label

    fun summary(): String {
        // groupBy keeps first-appearance order, so Audio & video heads the text and Web services
        // comes last, before the fixed trailing sentence.
        val groups = mdns.groupBy { it.group }
        // Groups are separated by a blank line, and distinct drops repeated labels within a group,
        // so Network printing, which is listed twice under Printers, shows once.
        return groups.entries.joinToString("\n\n") { (group, items) ->
            group + "\n" + items.map { it.label }.distinct().joinToString(", ")
        } + "\n\nAlso: TP-Link / Tapo device discovery, UPnP / DLNA and router announcements, and ONVIF camera discovery."
    }
}
