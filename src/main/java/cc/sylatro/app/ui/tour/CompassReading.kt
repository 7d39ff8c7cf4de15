/*
 * Reads the compass, giving null instead of throwing on failure.
 */
package cc.sylatro.app.ui.tour

import cc.sylatro.app.capability.Compass

suspend fun TourFragment.compassReading(): Compass.Reading? =
    runCatching { Compass.read(app) }.getOrNull()
