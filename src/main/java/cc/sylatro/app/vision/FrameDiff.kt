package cc.sylatro.app.vision

import kotlin.math.abs

/**
 * Screen-change detection: a cached answer is reused only if the screen
 * still looks, cell for cell (at low resolution), like the screen it was
 * computed on. Each frame's average brightness is taken out before comparing.
 */
object FrameDiff {
    /** Grid edge length. */
    const val SIZE = 32

    /** The longest an answer is ever reused, however still the screen looks. */
    const val MAX_REUSE_MS = 5 * 60_000L

    /**
     * How much a cell must differ, in levels of 255, to count as changed.
     */
    const val CELL_CHANGE = 25

    /**
     * Largest changed patch, as a share of the grid, below which the screen
     * still counts as unchanged.
     */
    const val MIN_PATCH = 0.025

    /**
     * Mean absolute difference (0..1) of two grids of grey levels `[0,255]`,
     * after taking each grid's own mean brightness out.
     */
    fun difference(a: IntArray, b: IntArray): Double {
        // Fails on empty or mismatched grids. Removing each mean makes a uniform brightness shift
        // count as zero difference: every cell +20 gives 0.
        require(a.size == b.size && a.isNotEmpty()) { "grids must be the same size" }
        val meanA = a.average()
        val meanB = b.average()
        var sum = 0.0
        for (i in a.indices) sum += abs((a[i] - meanA) - (b[i] - meanB))
        // Maps the result to 0..1. For example, 1024 cells each off by 51 gives 0.2.
        return sum / (a.size * 255.0)
    }

    /**
     * Which cells moved by more than [cellChange] after normalizing out each
     * frame's own mean brightness.
     */
    fun changedCells(a: IntArray, b: IntArray, cellChange: Int = CELL_CHANGE): BooleanArray {
        require(a.size == b.size && a.isNotEmpty()) { "grids must be the same size" }
        val meanA = a.average()
        val meanB = b.average()
        // Strict >, so a cell exactly cellChange away does not count as changed.
        return BooleanArray(a.size) { abs((a[it] - meanA) - (b[it] - meanB)) > cellChange }
    }

    /**
     * The largest connected patch of changed cells, as a share of the grid.
     */
    fun largestPatch(
        a: IntArray, b: IntArray, size: Int = SIZE,
        muted: BooleanArray? = null, cellChange: Int = CELL_CHANGE,
    ): Double = largestPatch(changedCells(a, b, cellChange), size, muted)

    /**
     * Same as above, starting from an already-computed change mask. Cells set
     * in [muted] are ignored.
     */
    fun largestPatch(changedAll: BooleanArray, size: Int = SIZE, muted: BooleanArray? = null): Double {
        require(changedAll.size == size * size) { "grid must be $size x $size" }
        val changed = if (muted == null) changedAll
        else BooleanArray(changedAll.size) { changedAll[it] && !muted[it] }

        // Flood fill over 4-connected neighbours with an explicit stack.
        val visited = BooleanArray(changed.size)
        // Never overflows, because each cell is pushed at most once.
        val stack = IntArray(changed.size)
        var largest = 0
        for (start in changed.indices) {
            if (!changed[start] || visited[start]) continue
            var sp = 0
            stack[sp++] = start
            // Cells are marked on push, not on pop, so no cell enters the stack twice.
            visited[start] = true
            var count = 0
            while (sp > 0) {
                val idx = stack[--sp]
                count++
                val x = idx % size
                val y = idx / size
                // The x bounds stop idx±1 from wrapping onto the neighbouring row.
                if (x > 0) visit(changed, visited, stack, { sp }, { sp = it }, idx - 1)
                if (x < size - 1) visit(changed, visited, stack, { sp }, { sp = it }, idx + 1)
                if (y > 0) visit(changed, visited, stack, { sp }, { sp = it }, idx - size)
                if (y < size - 1) visit(changed, visited, stack, { sp }, { sp = it }, idx + size)
            }
            if (count > largest) largest = count
        }
        // On 32x32 under "normal", a 25-cell patch is 0.0244 and is reused. A 26-cell patch is
        // 0.0254 and is not.
        return largest.toDouble() / changed.size
    }

    private inline fun visit(
        changed: BooleanArray, visited: BooleanArray, stack: IntArray,
        stackSp: () -> Int, setSp: (Int) -> Unit, idx: Int,
    ) {
        if (changed[idx] && !visited[idx]) {
            visited[idx] = true
            // The sp getter and setter lambdas let the inline helper advance the caller's local
            // stack pointer.
            stack[stackSp()] = idx
            setSp(stackSp() + 1)
        }
    }

    /**
     * Whether to reuse the answer to [lastGrid], which was asked [sinceAsked]
     * ago. [muted] masks cells whose changes are to be ignored. Reuses when
     * the largest changed patch stays under the settings' share and the
     * answer is still fresh enough. [lastGrid] null means no prior answer
     * exists, so the screen must be looked at for real.
     */
    fun reuse(
        grid: IntArray, lastGrid: IntArray?, sinceAsked: Long,
        muted: BooleanArray? = null, settings: ChangeSettings = ChangeSettings(),
    ): Boolean {
        // When disabled, an answer is never reused.
        if (!settings.enabled) return false
        if (lastGrid == null || lastGrid.size != grid.size) return false
        // A negative age (the clock ran backwards) or an age of maxReuseMs or more forces a real
        // look.
        if (sinceAsked !in 0 until settings.maxReuseMs) return false
        return largestPatch(
            grid, lastGrid, muted = muted, cellChange = settings.cellChange,
        ) < settings.minPatch
    }
}
