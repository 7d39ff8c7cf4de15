package cc.sylatro.app.watch

import cc.sylatro.app.judgment.Jev
import cc.sylatro.app.outbound.Outbound
import org.json.JSONObject

/** One tick's answer for [w], asked in the voice of [w]'s agent. The photo goes along under
 *  [ref] when both are there, and as a data URL too when [clef] is set. */
internal suspend fun tickAnswer(
  w: Watches.Watch, hint: Outbound.Hint, watches: Watches,
  ref: String?, photo: ByteArray?, clef: Boolean, state: JSONObject,
): Jev.Answer = Outbound.on(Outbound.Actor.agent(w.agentId, w.agentName), hint) {
  // The photo is focused under ref only when both exist; clef also needs a photo, so a missing
  // photo sends neither.
  Jev.ask(
    watches.app, state, w.spec.questions,
    assets = if (ref != null && photo != null) JSONObject().put(ref, Jev.image(photo)) else null,
    route = WatchRules.route(w.spec.model),
    images = if (clef && photo != null) listOf(Jev.dataUrl(photo)) else null,
  )
}
