package cc.sylatro.app.ui.home

/**
 * Pure rules for how blocked capabilities are surfaced on the home screen.
 * Kept free of Android types so the grouping is unit-testable: one banner per
 * permission group, no duplicate banners for the same grant.
 */
object PermissionBanners {

    /**
     * The user-visible permission groups surfaced as banners. Finer-grained
     * manifest permissions collapse onto these so a single group never gets
     * two banners (e.g. coarse+fine location → one LOCATION banner).
     */
    enum class Kind { CAMERA, MIC, PHOTOS, LOCATION }

    /**
     * A blocked verb's missing manifest permission plus the full compound
     * request behind it.
     */
    data class Blocked(
        val missing: String,
        val request: List<String>,
    )

    /**
     * Group blocked verbs by user-facing capability and merge their compound
     * requests. A banner carries its whole permission set ([Group.request]);
     * merged requests de-dupe and keep first-seen order.
     */
    fun group(blocked: List<Blocked>): List<Group> {
        /**
         * Linked map and sets keep first-seen order, so banners follow the order their kind first
         * appears and a permission shared by two verbs is requested once. Empty input gives no
         * banners.
         */
        val merged = linkedMapOf<Kind, LinkedHashSet<String>>()
        for (b in blocked) merged.getOrPut(kindOf(b.missing)) { linkedSetOf() }
            .addAll(b.request)
        return merged.map { (kind, perms) -> Group(kind, perms.toList()) }
    }

    /** One banner: a capability group and the full permission set to request. */
    data class Group(val kind: Kind, val request: List<String>)

    /**
     * Matches only the text after the last '.', so a prefixed and a bare name map alike. Any name
     * not listed here becomes PHOTOS.
     */
    fun kindOf(permission: String): Kind =
        when (permission.substringAfterLast('.')) {
            "CAMERA" -> Kind.CAMERA
            "RECORD_AUDIO" -> Kind.MIC
            "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION",
            "ACCESS_BACKGROUND_LOCATION",
            -> Kind.LOCATION
            else -> Kind.PHOTOS
        }
}
