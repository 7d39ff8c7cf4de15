package cc.sylatro.app.ui.agents

/**
 * The now page's warning banner: shown for as long as max control is off.
 */
object MaxControlBanner {
    /**
     * Depends on the flag alone; no other state hides the banner.
     */
    fun visible(maxControlOn: Boolean): Boolean = !maxControlOn
}
