package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.Onvif

import kotlin.math.abs

import org.json.JSONObject

/** True when the camera sits within 0.025 of the saved food view on both axes. */
fun feedingArrived(client: Onvif, profile: String, v: JSONObject): Boolean {
    val position = client.feedingPosition(profile)
    // Each axis is checked alone, so offsets of 0.02 on both x and y still count.
    return abs(position.x - v.getDouble("x")) <= 0.025 && abs(position.y - v.getDouble("y")) <= 0.025
}
