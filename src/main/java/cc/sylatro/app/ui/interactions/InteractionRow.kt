package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.Interaction

/**
 * One row of the interactions-list render model: either a sub-header or a
 * card.
 */
sealed class InteractionRow {
    /** A "waiting on you" / "the rest" sub-header with the size of its group. */
    data class Section(val waiting: Boolean, val count: Int) : InteractionRow()

    /** One card: the underlying interaction. */
    class Item(val i: Interaction) : InteractionRow()

    companion object {
        /**
         * Builds the render model: waiting-on-you cards first, then the rest,
         * each non-empty group preceded by its section header. Input order is
         * kept within each group. Returns an empty list for empty input.
         */
        fun of(list: List<Interaction>): List<InteractionRow> {
            // partition keeps input order within both lists, so [a waiting, b, c waiting] becomes
            // Section(true, 2), a, c, Section(false, 1), b.
            val (waiting, rest) = list.partition(InteractionUi::waiting)
            return buildList {
                // An empty group gets no header, so a Section's count is never 0.
                if (waiting.isNotEmpty()) {
                    add(Section(waiting = true, count = waiting.size))
                    waiting.forEach { add(Item(it)) }
                }
                if (rest.isNotEmpty()) {
                    add(Section(waiting = false, count = rest.size))
                    rest.forEach { add(Item(it)) }
                }
            }
        }
    }
}
