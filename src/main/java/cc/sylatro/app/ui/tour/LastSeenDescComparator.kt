/*
 * Orders episodes by lastSeen, newest first, by swapping the comparison's operands.
 */
package cc.sylatro.app.ui.tour

import cc.sylatro.app.dog.Episode

/** Newest first. */
internal class LastSeenDescComparator : Comparator<Episode> {
  override fun compare(a: Episode, b: Episode): Int = b.lastSeen.compareTo(a.lastSeen)
}
