package cc.sylatro.app.ui.tour

import cc.sylatro.app.tour.Tour

/** Battery used by [tour], or null when it cannot be read. */
suspend fun TourFragment.batteryUsedOrNull(tour: Tour): Int? =
    runCatching { app.tours.batteryUsed(tour) }.getOrNull()
