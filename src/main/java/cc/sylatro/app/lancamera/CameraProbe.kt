/*
 * Probes one camera over RTSP, ONVIF and, when a talk password is set, Tapo talk, and merges the
 * results into the JSON returned by the RTSP step. Each probe catches its own failures and records
 * an unverified or failed state instead, so one protocol failing does not stop the others.
 * Cancellation is always rethrown. The authorized callback runs before any work, after every
 * swallowed failure and before returning. It is also passed into each connection.
 */
package cc.sylatro.app.lancamera

import android.content.Context
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Combines RTSP, ONVIF and Tapo talk probes into one capability inventory.
 * Facts that could not be confirmed are reported as unverified; audibility
 * is never claimed.
 */
object CameraProbe {
    fun inspect(
        context: Context,
        camera: LanCamera,
        info: Onvif.Info,
        authorized: () -> Unit = {},
    ): JSONObject {
        authorized()
        val rtsp = try {
            CameraRtsp(
                camera.host,
                camera.username,
                camera.password,
                LanNetwork.sockets(context, camera.host),
                9000L,
                authorized = authorized,
            ).use { connection ->
                val receive = connection.describe()
                // A failed backchannel describe still lets receive audio be reported. The manifest
                // gets an empty send list, and audio_out is then overwritten to unverified.
                var backchannelFailed = false
                val send = try {
                    connection.describe(backchannel = true)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    authorized()
                    backchannelFailed = true
                    emptyList()
                }
                CameraAudio.manifest(receive, send, System.currentTimeMillis()).also {
                    if (backchannelFailed) it.getJSONObject("audio_out").put("state", "unverified")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            authorized()
            JSONObject()
                .put("checked_at", System.currentTimeMillis())
                .put("probe", "RTSP discovery failed; no audio recorded or played")
                .put("audio_in", JSONObject().put("state", "unverified").put("implemented", false))
                .put("audio_out", JSONObject().put("state", "unverified").put("implemented", false).put("audibly_verified", false))
        }
        // Null here makes controls report unverified and pan_tilt report implemented false.
        val controls = try {
            Onvif(camera, context, authorized = authorized).controls(info.profile)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            authorized()
            null
        }
        return rtsp.put("onvif", info.inventory)
            .put("controls", controls?.json() ?: JSONObject().put("state", "unverified"))
            .put("video", JSONObject().put("advertised", true).put("implemented", true).put("snapshot", "/v1/lan-cameras/snapshot"))
            .put(
                "pan_tilt",
                JSONObject()
                    .put(
                        "advertised",
                        if (info.inventory.opt("ptz_query_succeeded") == false) JSONObject.NULL else info.ptz,
                    )
                    .put("implemented", controls?.relative == true)
                    .put("path", "/v1/lan-cameras/move"),
            )
            .put("zoom", JSONObject()
                .put("advertised", info.inventory.opt("relative_zoom_advertised") ?: JSONObject.NULL)
                .put("implemented", false))
            .put("metadata_events", JSONObject()
                .put("advertised", info.inventory.optBoolean("metadata_advertised"))
                .put("implemented", false))
            .put("scope", "Capabilities are per protocol and firmware. Unadvertised or unverified is not proof that physical hardware is absent.")
            .also {
                // The connection is opened and closed straight away. Getting past use without an
                // exception is what gets reported as authenticated.
                if (camera.talkPassword.isNotEmpty()) {
                    try {
                        TapoTalk(
                            camera.host,
                            camera.talkPassword,
                            LanNetwork.sockets(context, camera.host),
                            6000L,
                            authorized = authorized,
                        ).use {}
                        it.put("tapo_talk", JSONObject()
                            .put("state", "authenticated")
                            .put("implemented", true)
                            .put("codec", "PCMA")
                            .put("sample_rate_hz", 8000)
                            .put("audibly_verified", false))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        authorized()
                        it.put("tapo_talk", JSONObject()
                            .put("state", "authentication_or_connection_failed")
                            .put("implemented", true)
                            .put("audibly_verified", false))
                    }
                } else {
                    it.put("tapo_talk", JSONObject()
                        .put("state", "credentials_required")
                        .put("implemented", true)
                        .put("audibly_verified", false))
                }
            }
            .also { authorized() }
    }
}
