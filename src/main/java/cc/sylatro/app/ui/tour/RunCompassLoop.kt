/*
 * Only forwards to compassLoop, inferring the same return type.
 */
package cc.sylatro.app.ui.tour

internal suspend fun TourFragment.runCompassLoop() = compassLoop()
