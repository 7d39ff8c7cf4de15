package cc.sylatro.app.ui.home

// Runs the Home screen's email-verification watch.
suspend fun observeEmailVerification(fragment: HomeFragment) {
    // Returns when watchEmailVerification returns, and any exception it throws reaches the caller.
    fragment.watchEmailVerification()
}
