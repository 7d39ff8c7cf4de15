package cc.sylatro.app.watch

/** Runs [watch]'s loop, as [Watches.setPaused] launches it. */
internal suspend fun pauseLoop(watches: Watches, watch: Watches.Watch) {
  // Suspends until [Watches.loop] returns for this watch.
  watches.loop(watch)
}
