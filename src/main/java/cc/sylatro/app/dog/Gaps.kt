/*
 * Pairs a median gap in milliseconds with a count.
 */
package cc.sylatro.app.dog

data class Gaps(val medianMs: Long, val count: Int)
