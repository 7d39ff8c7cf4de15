package cc.sylatro.app.ui.home

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R

/** The quick-settings tile: shows whether Sylatro is listening, and pauses or resumes it. */
class ListenerTile : TileService() {

    private val app get() = application as BridgeApp

    override fun onStartListening() {
        super.onStartListening()
        render()
    }

    override fun onClick() {
        super.onClick()
        if (ListenerCard.isPaused(app)) ListenerCard.resume(app) else ListenerCard.pause(app)
        render()
    }

    private fun render() {
        val tile = qsTile ?: return
        val paused = ListenerCard.isPaused(app)
        tile.label = getString(R.string.tile_label)
        tile.icon = Icon.createWithResource(this, R.drawable.ic_tile_sylatro)
        tile.state = if (paused) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        tile.subtitle = getString(if (paused) R.string.tile_paused else R.string.tile_listening)
        tile.contentDescription = "${tile.label}, ${tile.subtitle}"
        tile.updateTile()
    }

    companion object {
        /** Asks Android to refresh the tile (it binds the tile and calls onStartListening). */
        fun requestUpdate(ctx: Context) {
            runCatching { requestListeningState(ctx, ComponentName(ctx, ListenerTile::class.java)) }
        }
    }
}
