package cc.sylatro.app.watch

import cc.sylatro.app.judgment.Jev

/** Bound reference to [WatchRules.sameAnswer], as [Watches.tick] compares answers with it. */
internal class LearnedComparer(private val receiver: WatchRules) :
  (Jev.Answer, Jev.Answer) -> Boolean by receiver::sameAnswer
