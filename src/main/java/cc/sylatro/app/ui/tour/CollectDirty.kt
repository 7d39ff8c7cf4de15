/*
 * Each dirty value triggers a render, then a 250 ms pause.
 */
package cc.sylatro.app.ui.tour

internal suspend fun TourFragment.collectDirty() {
    dirty.collect(TourDirtyCollector(this@collectDirty))
}
