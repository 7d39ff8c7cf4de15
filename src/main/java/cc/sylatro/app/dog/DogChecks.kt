package cc.sylatro.app.dog

import cc.sylatro.app.judgment.Jev
import cc.sylatro.app.vision.ChangeGate
import cc.sylatro.app.vision.ChangeSettings
import java.util.concurrent.CancellationException

/**
 * One dog's running answers. Each configured model keeps its own [ChangeGate] per camera,
 * so a quiet scene can reuse a model's previous reading instead of asking it again.
 *
 * The model call is a suspending lambda the caller supplies.
 */
class DogChecks(private val settings: ChangeSettings) {
    /**
     * Both maps are keyed by (camera, model), so one model's gate never serves another camera.
     */
    private val gates = HashMap<Pair<String, String>, ChangeGate<Reading>>()
    private val last = HashMap<Pair<String, String>, Reading>()

    fun clear() {
        gates.clear()
        last.clear()
    }

    /** One pass over [models], in the configured order; one call per model at most. */
    suspend fun check(
        camera: String,
        grid: IntArray,
        at: Long,
        models: List<String>,
        force: Boolean = false,
        ask: suspend (model: String) -> Reading,
    ): Result {
        val readings = mutableListOf<Reading>()
        val failures = linkedMapOf<String, Exception>()
        var missed = 0
        // Configured order from DogJev.MODELS, not the caller's order.
        val ordered = DogJev.MODELS.filter { it in models }
        for (model in ordered) {
            val key = camera to model
            val gate = gates.getOrPut(key) { ChangeGate(settings) }
            val reused = gate.reusable(grid, at, model)
            if (!force && reused != null) {
                // A reused reading keeps its answer but takes this pass's time.
                readings += reused.copy(at = at, reused = true)
                continue
            }
            try {
                // A freshly asked reading starts its unchanged span at this pass.
                val current = ask(model).copy(unchangedSince = at)
                val previous = last[key]
                // With no earlier change share the scene counts as fully changed (1.0), so it is
                // never called quiet; force also rules out quiet.
                val patchQuiet = !force && (gate.changeShare(grid, at) ?: 1.0) < settings.minPatch
                if (DogJev.missedChange(patchQuiet, previous, current)) missed++
                gate.answered(grid, at, model, current, DogJev::sameAnswer)
                last[key] = current
                readings += current
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this rethrow the catch below
                // would record a cancelled coroutine as a model failure and carry on.
                throw e
            } catch (e: Exception) {
                gates.remove(key) // drop the gate so the next pass asks afresh
                failures[model] = e
            }
        }
        return Result(readings, failures, missed)
    }

    /**
     * @param readings the checked models' readings, in configured order.
     * @param failures keyed by the failing model.
     * @param missed asks that [DogJev.missedChange] counted as a missed change.
     */
    data class Result(
        val readings: List<Reading>,
        val failures: Map<String, Exception>,
        val missed: Int,
    ) {
        /**
         * First in configured order; null when every model failed.
         */
        val primary: Reading? get() = readings.firstOrNull()

        /** True when every reading was reused and nothing failed. */
        val reused: Boolean get() = readings.isNotEmpty() && failures.isEmpty() && readings.all { it.reused }

        /**
         * The primary reading, marked with [reused] and carrying the latest unchangedSince
         * of all readings; unchangedSince is null when any model failed.
         */
        val tracked: Reading?
            get() = primary?.copy(
                reused = reused,
                unchangedSince = readings.mapNotNull { it.unchangedSince }.maxOrNull()
                    .takeIf { failures.isEmpty() },
            )

        /** True when nothing was read and every failure is a non-retryable [Jev.Failure]. */
        val terminal: Boolean
            get() = readings.isEmpty() && failures.isNotEmpty() &&
                failures.values.all { it is Jev.Failure && !it.retryable }
    }
}
