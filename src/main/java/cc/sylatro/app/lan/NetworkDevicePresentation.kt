/*
 * Turns discovered network devices into display titles, kinds and identifiers, and sorts them into
 * ordered category groups. describe cleans the device name, moves a leading hex id before a known
 * vendor name into the identifier, gets the kind from classify's ordered rule chain, and builds
 * the title, with a separate path for named camera brands. groups buckets devices by the category
 * of that kind, orders buckets by Category declaration order, and sorts each bucket by connection
 * state, remotePriority, title and host. No results are stored, so describe runs again for each
 * comparison and priority lookup.
 */
package cc.sylatro.app.lan

/** User-facing naming and grouping for discovered network devices. */
object NetworkDevicePresentation {
    enum class Kind(val label: String) {
        CAMERA("Camera"),
        TV("TV"),
        SPEAKER("Speaker"),
        AUDIO("Audio device"),
        COMPUTER("Computer"),
        MOBILE("Phone or tablet"),
        PRINTER("Printer"),
        ROUTER("Router"),
        SMART("Smart device"),
        CAST("Cast device"),
        UNKNOWN("Network device"),
    }

    /**
     * Declaration order is the on-screen order, because groups sorts categories by ordinal.
     */
    enum class Category(val title: String, val expandedByDefault: Boolean = true) {
        CAMERAS("Cameras"),
        MEDIA("TV & video"),
        AUDIO("Speakers"),
        NETWORK("Routers"),
        PRINTERS("Printers"),
        SMART("Smart home"),
        COMPUTERS("Computers", expandedByDefault = false),
        MOBILE("Phones & tablets", expandedByDefault = false),
        OTHER("Other devices", expandedByDefault = false),
    }

    data class Info(
        val title: String,
        val kind: Kind,
        val model: String = "",
        val identifier: String = "",
    )

    data class Group(
        val category: Category,
        val devices: List<NetworkDevices.Device>,
    )

    private val vendorPrefix = Regex(
        "(?i)WiiM|Denon|Sonos|HomePod|Hikvision|Dahua|Reolink|Tapo|Eufy|Amcrest|Axis|" +
            "MacBook|iMac|Chromecast|Bravia|Samsung|Bose|JBL",
    )
    private val cameraBrand = Regex("(?i)\\b(Hikvision|Dahua|Reolink|Tapo|Eufy|Amcrest|Axis)\\b")
    /**
     * Captures a trailing run of seven or more letters or digits after a spaced hyphen or en dash.
     * For example, "Tapo C200 - ABC12345" captures "ABC12345".
     */
    private val serial = Regex("\\s[-–]\\s([A-Za-z0-9]{7,})$")

    fun category(kind: Kind): Category = when (kind) {
        Kind.CAMERA -> Category.CAMERAS
        Kind.TV, Kind.CAST -> Category.MEDIA
        Kind.SPEAKER, Kind.AUDIO -> Category.AUDIO
        Kind.ROUTER -> Category.NETWORK
        Kind.PRINTER -> Category.PRINTERS
        Kind.SMART -> Category.SMART
        Kind.COMPUTER -> Category.COMPUTERS
        Kind.MOBILE -> Category.MOBILE
        Kind.UNKNOWN -> Category.OTHER
    }

    /**
     * Connected devices come first because false sorts before true. Ties fall to remotePriority,
     * then case-insensitive title, then host. An empty input gives an empty list.
     */
    fun groups(devices: List<NetworkDevices.Device>): List<Group> = devices
        .groupBy { category(describe(it).kind) }
        .entries
        .sortedBy { it.key.ordinal }
        .map { (category, group) ->
            Group(
                category,
                group.sortedWith(
                    compareBy<NetworkDevices.Device> { !it.connected }
                        .thenBy { remotePriority(it) }
                        .thenBy(String.CASE_INSENSITIVE_ORDER) { describe(it).title }
                        .thenBy { it.host },
                ),
            )
        }

    fun describe(device: NetworkDevices.Device): Info {
        var rest = NetworkDevices.cleanName(device.name)
        val details = mutableListOf<String>()

        vendorPrefix.find(rest)?.let { match ->
            val prefix = rest.take(match.range.first)
            // The prefix moves only if it is eight or more hex digits and nothing else. For
            // example, "a1b2c3d4Sonos Beam" moves "a1b2c3d4" to details and classifies "Sonos
            // Beam", while a prefix containing a space stays in the name.
            if (prefix.length >= 8 && prefix.all { it in "0123456789abcdefABCDEF" }) {
                details += prefix // hex prefix before the vendor name moves to the identifier.
                rest = rest.substring(match.range.first)
            }
        }

        val kind = classify(rest, device)
        val brand = cameraBrand.find(rest)?.value

        // This path runs only when the cleaned name contains a listed camera brand. Cameras found
        // through cameraCandidate or a "camera" keyword alone take the generic title path below.
        if (kind == Kind.CAMERA && brand != null) {
            serial.find(rest)?.let { match ->
                details += match.groupValues[1]
                rest = rest.removeRange(match.range)
            }
            // Removes only the first whole-word brand, then trims spaces, hyphens and underscores
            // at both ends. Tracing "Tapo C200 - ABC12345": the serial is cut, giving "Tapo C200",
            // and this step leaves model "C200".
            val model = rest.replaceFirst(Regex("(?i)\\b${Regex.escape(brand)}\\b"), "").trim(' ', '-', '_')
            // "C200" fits the pattern, so the title becomes "Tapo C200". Other brands, or Tapo
            // models that do not fit, get the capitalised brand plus " camera", e.g. "HIKVISION"
            // becomes "Hikvision camera".
            val title = if (brand.equals("Tapo", ignoreCase = true) && model.matches(Regex("C[0-9A-Za-z-]{2,10}"))) {
                "Tapo $model"
            } else {
                "${brand.lowercase().replaceFirstChar { it.uppercase() }} camera"
            }
            return Info(title, kind, model, details.joinToString(" · "))
        }

        // Hex ids and number-heavy names go to the identifier instead of the title.
        val technicalTitle = rest.matches(Regex("(?i)[0-9a-f:_-]{12,}")) ||
            (rest.length >= 16 && rest.none { it.isWhitespace() } && rest.count { it.isDigit() } >= rest.length / 3)
        if (technicalTitle) {
            details += rest
            rest = ""
        }
        // A name equal to the host is dropped, so the title falls back to the kind label, such as
        // "Network device".
        val name = if (rest == device.host) "" else rest
        return Info(
            title = name.ifBlank { kind.label },
            kind = kind,
            model = device.modelHints.firstOrNull().orEmpty(),
            identifier = details.joinToString(" · "),
        )
    }

    /** Lower values sort first within a group. */
    fun remotePriority(device: NetworkDevices.Device): Int = when (describe(device).kind) {
        // Within a category, every kind except CAMERA shares one value, so this ordering only
        // separates camera candidates from other cameras.
        Kind.CAMERA -> if (device.cameraCandidate) 0 else 1
        Kind.TV, Kind.CAST -> 2
        Kind.SPEAKER, Kind.AUDIO -> 3
        Kind.ROUTER -> 4
        Kind.PRINTER -> 5
        Kind.SMART -> 6
        Kind.COMPUTER -> 7
        Kind.MOBILE -> 8
        Kind.UNKNOWN -> 9
    }

    // Checks run in order; the first match decides the kind.
    private fun classify(name: String, device: NetworkDevices.Device): Kind {
        val services = device.services.joinToString(" ").lowercase()
        val text = "$name ${device.modelHints.joinToString(" ")}".lowercase()
        return when {
            "tplink_smart_device" in services -> Kind.SMART
            "tplink_router" in services -> Kind.ROUTER
            "_androidtvremote2." in services || "_mediaremotetv." in services -> Kind.TV
            // Any earlier service rule wins, but after those, a cameraCandidate flag or a camera
            // brand beats computer, phone, speaker and TV words in the name.
            device.cameraCandidate || cameraBrand.containsMatchIn(name) ||
                text.hasAny("\\b(camera|webcam)\\b") -> Kind.CAMERA
            text.hasAny(
                "macbook", "imac", "mac studio", "mac mini", "macmini", "macpro", "thinkpad",
                "laptop", "desktop", "windows pc", "\\bmac[0-9]+,[0-9]+\\b",
            ) -> Kind.COMPUTER
            // "android" counts as mobile only without the word "tv", so Android TV names reach the
            // TV rule below.
            text.hasAny("iphone", "ipad", "pixel", "galaxy") || (
                text.hasAny("android") && !text.hasAny("\\btv\\b")
                ) -> Kind.MOBILE
            listOf(
                "_ipp.", "_ipps.", "_printer.", "_pdl-datastream.",
            ).any { it in services } -> Kind.PRINTER
            text.hasAny("\\b(printer|epson|brother)\\b") -> Kind.PRINTER
            text.hasAny("wiim", "denon", "sonos", "homepod", "\\bspeaker\\b", "\\bbose\\b", "\\bjbl\\b") ->
                Kind.SPEAKER
            "_androidtvremote2." in services || "_mediaremotetv." in services ||
                text.hasAny("\\btv\\b", "television", "chromecast", "bravia", "roku") -> Kind.TV
            text.hasAny("\\brouter\\b", "openwrt", "fritz!box", "dream machine", "tp-link deco") ||
                "tplink_router" in services || "internetgatewaydevice" in services -> Kind.ROUTER
            listOf(
                "tplink_smart_device", "_shelly.", "_hue.", "_hap.", "_matter.", "_matterc.",
                "_home-assistant.", "_esphomelib.", "_wled.", "_mqtt.",
            ).any { it in services } || text.hasAny("\\bshelly\\b") -> Kind.SMART
            "_googlecast." in services -> Kind.CAST
            listOf("_sonos.", "_linkplay.").any { it in services } -> Kind.AUDIO
            // These file-sharing and remote-access services are checked before AirPlay, RAOP and
            // Spotify Connect. A device advertising both _smb. and _airplay. is therefore a
            // COMPUTER.
            listOf("_smb.", "_adisk.", "_ssh.", "_sftp-ssh.", "_rfb.", "_rdp.").any { it in services } ->
                Kind.COMPUTER
            listOf("_airplay.", "_raop.", "_spotify-connect.").any { it in services } -> Kind.AUDIO
            else -> Kind.UNKNOWN
        }
    }

    /**
     * Each argument is compiled as a regex on every call, and matching is case-sensitive. That is
     * why classify lowercases its text and all patterns are written in lower case.
     */
    private fun String.hasAny(vararg patterns: String) =
        patterns.any { it.toRegex().containsMatchIn(this) }
}
