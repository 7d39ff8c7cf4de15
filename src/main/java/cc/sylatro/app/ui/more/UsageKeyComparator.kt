package cc.sylatro.app.ui.more

import kotlin.comparisons.compareValues

/** Orders usage entries by their key. */
private class UsageKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * Natural String order, case-sensitive by char code, so "Z" sorts before "a".
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key, b.key)
}
