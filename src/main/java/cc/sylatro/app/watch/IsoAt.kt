package cc.sylatro.app.watch

import cc.sylatro.app.capability.isoAt

/** Reference to [isoAt], as [Watches.deliver] uses it. */
internal object IsoAt : (Long) -> String by ::isoAt
