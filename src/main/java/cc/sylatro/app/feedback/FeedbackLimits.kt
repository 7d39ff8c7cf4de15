/*
 * Fixed caps for feedback; FeedbackContext uses CONTEXT_MAX for the redacted screen context and
 * LOG_ENTRIES as the recentLog query limit.
 */
package cc.sylatro.app.feedback

/** Hard caps on feedback input and request rates. */
object FeedbackLimits {
    const val MAX_IMAGES = 5
    const val MAX_DESCRIPTION = 10_000
    const val NOTE = 500
    const val CONTEXT_MAX = 500          // screen_context cap
    const val LOG_ENTRIES = 50
    const val IMAGE_EDGE = 1600          // px — longest edge
    const val IMAGE_MAX_BYTES = 1_000_000
    const val FORM_PER_HOUR_PER_KIND = 10
    const val API_PER_HOUR_PER_AGENT = 50
    const val FOLLOWUPS_PER_HOUR_PER_REPORT = 20
}
