package cc.sylatro.app.watch

import cc.sylatro.app.capability.isoAt

/** Reference to [isoAt], as [Watches.deliver] uses it. */
private object IsoAt : (Long) -> String by ::isoAt
