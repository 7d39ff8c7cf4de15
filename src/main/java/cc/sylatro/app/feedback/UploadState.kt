/*
 * Holds the string constants that name each state a report's upload can take.
 */
package cc.sylatro.app.feedback

/** Per-report upload lifecycle. */
object UploadState {
    const val PENDING = "pending"
    const val SENT = "sent"
    const val FAILED = "failed"
    const val OFF = "off"
    const val SKIPPED = "skipped"
}
