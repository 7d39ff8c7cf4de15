package cc.sylatro.app.ui.tour

import cc.sylatro.app.R

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TourFragment.confirmEnd(reason: String) {
    // Errors from end are caught; the snackbar shows only when end succeeds and _b is non-null.
    val ended = withContext(Dispatchers.IO) { runCatching { app.tours.end(reason) } }.isSuccess
    if (ended) _b?.let { Snackbar.make(it.coordinator, R.string.tour_ended, Snackbar.LENGTH_SHORT).show() }
}
