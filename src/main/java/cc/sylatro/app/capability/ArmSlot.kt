package cc.sylatro.app.capability

import kotlin.math.floor
import org.json.JSONObject

/**
 * The armed camera hold — a pure, android-free holder for the one-shot
 * camera's hold-open state: WHO holds it, AGAINST WHICH stop/revoke TOKEN,
 * and the hold generation.
 *
 * Every accessor is one-lock-scoped ([Synchronized]) so a concurrent
 * dispose can never see a half-taken slot.
 */
class ArmSlot<B> {

    /**
     * One hold-open. The [token] pairs the hold with the stop/revoke that may
     * dispose it; the [generation] identifies this hold for
     * [claimGeneration]. [openedAt] is the camera-opened instant the settle
     * is measured from (see [settleWaitMs]); `0L` is its default.
     */
    data class Held<B>(
        val agentId: String,
        /** the camera the arm opened (false = front, true = rear). */
        val rear: Boolean,
        val binding: B,
        val token: Long,
        val generation: Int,
        val openedAt: Long = 0L,
    )

    private var held: Held<B>? = null
    /**
     * This is never reset by a claim, so each put gets a number no earlier hold used.
     */
    private var generation = 0

    @Synchronized
    fun holder(): String? = held?.agentId

    /** Bind the hold. Precondition: the slot is empty, otherwise this throws.
     * Returns the new hold's generation. */
    @Synchronized
    fun put(
        agentId: String,
        rear: Boolean,
        binding: B,
        token: Long,
        openedAt: Long = 0L,
    ): Int {
        check(held == null) { "camera already armed" }
        generation += 1
        held = Held(agentId, rear, binding, token, generation, openedAt)
        return generation
    }

    /**
     * Take the hold for disposal. `null` when the slot is empty
     * OR (targeted) held by a different agent.
     */
    @Synchronized
    fun claim(agentId: String? = null): Held<B>? {
        val h = held ?: return null
        // An untargeted claim (null agentId) takes the hold whoever holds it.
        if (agentId != null && agentId != h.agentId) return null
        // The slot is cleared under the lock, so only one of several racing claims gets the hold.
        held = null
        return h
    }

    /**
     * Take the hold only if it is still the one stored under [generation];
     * `null` when the slot is empty or holds a different generation.
     */
    @Synchronized
    fun claimGeneration(generation: Int): Held<B>? {
        val h = held ?: return null
        // A stale caller, such as a timer from an earlier hold, carries that hold's generation. A
        // later hold has a different number, so the stale caller gets null instead of disposing
        // the newer hold.
        if (h.generation != generation) return null
        held = null
        return h
    }

    companion object {
        /** The settle that must elapse after the camera opened (see [settleWaitMs]). */
        const val SETTLE_MS = 1000L

        /** The longest accepted arm bracket, and the default bracket. */
        const val MAX_SECONDS = 10
        const val DEFAULT_SECONDS = 10

        /**
         * The settle delay to wait from [now] so at least [SETTLE_MS] elapses
         * after [held] opened. Floored at 0 (never sleep backwards)
         * and capped at [SETTLE_MS] (a huge or wrapped elapsed never stretches
         * the wait past one settle).
         */
        fun settleWaitMs(held: Held<*>, now: Long): Long =
            (held.openedAt + SETTLE_MS - now).coerceIn(0L, SETTLE_MS)

        /**
         * Parse the requested arm bracket. Absent = [DEFAULT_SECONDS]; only an
         * exact integer in `1..MAX_SECONDS` is accepted, otherwise `null`.
         * A fractional value (`1.5`) is refused, never floored to `1`, and any
         * other type (string/bool/object) yields `null` too — never
         * `toString` coercion.
         */
        fun seconds(raw: Any?): Int? = when {
            // JSONObject.NULL is the JSON-null sentinel, not Kotlin null, so both are treated as
            // absent.
            raw == null || raw == JSONObject.NULL -> DEFAULT_SECONDS
            raw is Int -> raw.takeIf { it in 1..MAX_SECONDS }
            // The range is checked before toInt, so a large Long such as 4294967297 is refused
            // rather than wrapping to 1.
            raw is Long -> raw.takeIf { it in 1L..MAX_SECONDS.toLong() }?.toInt()
            // `1.5` / `0` / `11` refused — whole seconds only, exact range.
            raw is Double -> raw.takeIf {
                // A NaN fails the floor equality and infinities fail the range, so both are
                // refused.
                it == floor(it) && it in 1.0..MAX_SECONDS.toDouble()
            }?.toInt()
            // A wrong type is refused, not truncated:
            // `"1.5"`, `true`, `{}` never reach the `1..MAX_SECONDS` accept.
            else -> null
        }
    }
}
