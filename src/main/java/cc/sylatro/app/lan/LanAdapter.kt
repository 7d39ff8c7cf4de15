/*
 * Contract every device adapter fulfils: an id plus one action call.
 */
package cc.sylatro.app.lan

import org.json.JSONObject

interface LanAdapter {
    val id: String
    fun execute(device: LanDevice, action: String, channel: Int): JSONObject
}
