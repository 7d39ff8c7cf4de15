package cc.sylatro.app.tour

/** One line of the tour's conversation feed: who said [text], and when. */
data class Said(val at: Long, val who: String, val text: String)
