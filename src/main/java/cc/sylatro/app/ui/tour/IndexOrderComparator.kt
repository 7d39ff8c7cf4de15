/*
 * Orders map entries by where their key sits in a given list; keys missing from the list get index
 * -1 and sort before all listed keys.
 */
package cc.sylatro.app.ui.tour

/** Sort map entries by the position of their key in [order]. */
internal class IndexOrderComparator<T>(private val order: List<T>) : Comparator<Map.Entry<T, *>> {
  override fun compare(o1: Map.Entry<T, *>, o2: Map.Entry<T, *>): Int =
      order.indexOf(o1.key).compareTo(order.indexOf(o2.key))
}
