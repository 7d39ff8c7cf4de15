/*
 * Aims the camera at a saved food view, throwing first if the camera's profile differs from the
 * given one.
 */
package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.Onvif

import org.json.JSONObject

fun feedingMove(client: Onvif, profile: String, v: JSONObject) {
    check(client.info().profile == profile) { "Camera profile changed; save food view again." }
    client.aimAt(profile, Onvif.Position(v.getDouble("x"), v.getDouble("y")))
}
