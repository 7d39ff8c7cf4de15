/*
 * Adapts a WakeModel into a plain String-to-Boolean predicate over transcripts.
 */
package cc.sylatro.app.ownerapi

import cc.sylatro.app.listen.WakeModel

/** Function form of [WakeModel.knows]. */
private class KnowsFilter(private val model: WakeModel) : (String) -> Boolean {
    override fun invoke(transcript: String) = model.knows(transcript)
}
