package cc.sylatro.app.ui.home

import android.service.quicksettings.Tile
import cc.sylatro.app.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The quick-settings tile pauses the running listener and resumes it, showing which. */
@RunWith(RobolectricTestRunner::class)
class ListenerTileTest {
    @Test
    fun theTilePausesAndResumesTheListener() {
        AppStart.start().use { run ->
            val tile = Robolectric.buildService(ListenerTile::class.java).create().get()
            tile.onStartListening()
            assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

            tile.onClick()
            run.pumpUntil(10_000) { !run.app.listener.value.listening }
            assertFalse(run.app.listener.value.listening)
            assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

            tile.onClick()
            run.pumpUntil(20_000) { run.app.listener.value.listening }
            assertTrue(run.app.listener.value.listening)
            assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        }
    }
}
