package cc.sylatro.app.tour

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The tour's state, observable. At most one tour is current at a time.
 *
 * Mutations are synchronized so a tour starting and one ending cannot
 * interleave into a half-torn record.
 */
class TourState {
    private val _state = MutableStateFlow<Tour?>(null)
    /**
     * A read-only view, so every write goes through the synchronized methods below.
     */
    val flow: StateFlow<Tour?> = _state

    /** The current tour, or `null`. */
    fun current(): Tour? = _state.value

    /** Runs [block] atomically with every other mutation. */
    @Synchronized
    fun <R> locked(block: () -> R): R = block()

    /**
     * Starts [t] as the current tour and returns the tour it **displaced**, or
     * `null`.
     */
    @Synchronized
    fun begin(t: Tour): Tour? {
        // Replaces any current tour without checking it ended; the caller gets it back to deal
        // with.
        val displaced = _state.value
        _state.value = t
        return displaced
    }

    /**
     * Applies [f] to the current tour and publishes the result. Returns `null`
     * without touching anything when there is no tour with id [tourId].
     */
    @Synchronized
    fun update(tourId: String, f: (Tour) -> Tour): Tour? {
        // A different current tour counts as none: it is left untouched and null is returned.
        val cur = _state.value?.takeIf { it.id == tourId } ?: return null
        // f runs under the lock and blocks every other mutation until it returns.
        val next = f(cur)
        // Throws IllegalArgumentException before publishing, so the state is unchanged.
        require(next.id == cur.id) { "update can't replace the tour" }
        _state.value = next
        return next
    }

    /** Pauses or resumes the current tour. `null` if there is none, or it isn't [tourId]. */
    @Synchronized
    fun setPaused(p: Boolean, tourId: String? = null): Tour? {
        // With no tourId this acts on whatever tour is current.
        val cur = _state.value?.takeIf { tourId == null || it.id == tourId } ?: return null
        val next = cur.copy(paused = p)
        _state.value = next
        return next
    }

    /**
     * Removes and returns the current tour, if any (and, when [tourId] is given,
     * only if it matches).
     */
    @Synchronized
    fun take(tourId: String? = null): Tour? {
        val cur = _state.value?.takeIf { tourId == null || it.id == tourId } ?: return null
        _state.value = null
        return cur
    }

    /**
     * Removes the current tour **only if** [agentId] owns it (and, when [tourId]
     * is given, it matches), and returns it.
     */
    @Synchronized
    fun takeIfOwned(agentId: String, tourId: String? = null): Tour? {
        // Both agent and tour id must match; otherwise the tour stays current and null is
        // returned.
        val cur = _state.value?.takeIf {
            it.agentId == agentId && (tourId == null || it.id == tourId)
        } ?: return null
        _state.value = null
        return cur
    }
}
