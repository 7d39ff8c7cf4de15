/*
 * Every tour state emission, null included, triggers a fragment render.
 */
package cc.sylatro.app.ui.tour

internal suspend fun TourFragment.collectTourState() {
    app.tours.state.collect(TourRenderCollector(this@collectTourState))
}
