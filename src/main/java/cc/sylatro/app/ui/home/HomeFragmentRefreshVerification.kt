/*
 * Returns the refreshed verification value, or null if the refresh throws.
 */
package cc.sylatro.app.ui.home

internal fun HomeFragment.refreshVerificationOrNull(): String? =
    try {
        app.alerts.refreshVerification()
    } catch (_: Throwable) {
        null
    }
