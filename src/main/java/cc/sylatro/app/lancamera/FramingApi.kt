/*
 * Declares the reference-framing and camera-controls endpoints as EndpointSpec values and connects
 * each one to a handler on a Ktor Route through ApiServer. Each framing handler passes its work to
 * api.app.cameraFraming and gives it the caller's agent, the path id or the request body. Handlers
 * that change state, start work or read camera data call ready() before doing anything else.
 * Exceptions from the framing service and the ONVIF probe become ErrorCatalog errors, so callers
 * get catalog codes instead of raw exceptions. ALL lists the same eight specs that install
 * registers.
 */
package cc.sylatro.app.lancamera

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.core.Power
import io.ktor.server.routing.Route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.util.concurrent.CancellationException

object FramingApi {
    /**
     * The spec paths leave out the /v1 prefix that the examples show, and every framing route is
     * built from this base.
     */
    private const val BASE = "/lan-cameras/framing"

    val CONFIG = EndpointSpec(
        "GET", "$BASE/config", "lan_camera",
        "Reference framing defaults, hard limits and retention",
        returns = "limits, framing, calibration, hold, retention; no credentials",
        example = "GET /v1/lan-cameras/framing/config"
    )
    /**
     * Only this spec sets power = Power.FIXER. The ranges in the Param text are advertised to
     * callers, and a rejected value appears here as an IllegalArgumentException from configure.
     */
    val CONFIGURE = EndpointSpec(
        "POST", "$BASE/config", "lan_camera", "Set bounded reference-framing defaults (Fixer Mode)",
        power = Power.FIXER,
        body = listOf(
            Param("max_moves", "integer", "0..24; default 6"),
            Param("max_checks", "integer", "2..48; default 12"),
            Param("timeout_s", "integer", "15..300; default 90"),
            Param("settle_ms", "integer", "1000..5000; default 1500"),
            Param("max_step", "number", ".005.. .05"),
            Param("max_travel", "number", ".01.. .60"),
            Param("min_confidence", "number", ".6.. .99; default .8"),
            Param("min_similarity", "number", ".6.. .99; default .75")
        ),
        example = "POST /v1/lan-cameras/framing/config {\"max_moves\":6}",
        returns = "Updated defaults within immutable hard limits"
    )
    /**
     * The body is START's six parameters followed by all of CONFIGURE.body, so a start request can
     * carry the same tuning keys with the same advertised ranges. privateFields names only the
     * reference image and the description.
     */
    val START = EndpointSpec(
        "POST", BASE, "lan_camera",
        "Find a reference-like target, center with bounded PTZ and hold aim; sends images to Jev",
        body = listOf(
            Param(
                "reference", "object",
                "{mime:image/jpeg|image/png,data_base64}; <=300000 bytes and " +
                        "<=1568px per edge", required = true
            ),
            Param("cameras", "array", "Explicit enrolled camera ids; 1..4", required = true),
            Param("app", "string", "Optional native app id; every camera must be assigned to that app"),
            Param("description", "string", "Target description, at most 500 characters; not identity proof"),
            Param("framing", "string", "Whole target is the default",
                enum = listOf("whole_target", "whole_target_context")),
            Param(
                "calibrate", "boolean",
                "Default true: bounded per-axis probes verify camera direction; false " +
                        "permits observation only until a move is needed"
            )
        ) + CONFIGURE.body,
        example = """POST /v1/lan-cameras/framing {"reference":{"mime":"image/jpeg","data_base64":"..."},"cameras":["lan:example"]}""",
        returns = "Operation id, active, state, limits; poll status. Requires lan_camera and " +
                "judgment grants. Default 6 moves, 12 model calls, 90s across all cameras. One " +
                "active operation per phone. Hold makes no further moves or captures.",
        privateFields = setOf("reference", "description")
    )
    val LIST = EndpointSpec(
        "GET", BASE, "lan_camera", "Your retained reference-framing operations",
        example = "GET /v1/lan-cameras/framing",
        returns = "operations; records and private frames expire 15 minutes after completion"
    )
    val STATUS = EndpointSpec(
        "GET", "$BASE/{id}", "lan_camera",
        "Your operation's camera, confidence, progress, stop result and framing limits",
        example = "GET /v1/lan-cameras/framing/{id}",
        returns = "state, reason, camera, observation, limits, moves, checks, travel, frame retrieval time (not sensor time), photo_url, stop, framing_limited; " +
                "no reference bytes"
    )
    val CANCEL = EndpointSpec(
        "POST", "$BASE/{id}/cancel", "lan_camera", "Cancel your framing operation and request camera Stop",
        example = "POST /v1/lan-cameras/framing/{id}/cancel {}",
        returns = "cancel_requested and current state. Poll status for Stop confirmation; a failure is not a confirmed stop."
    )
    val PHOTO = EndpointSpec(
        "GET", "$BASE/{id}/photo", "lan_camera",
        "Latest uncropped frame of your operation, subject to current camera/app access",
        media = true,
        example = "GET /v1/lan-cameras/framing/{id}/photo",
        returns = "JPEG bytes; sensor timestamp is unverified. Unclear/limited results are not confirmed centered."
    )
    /**
     * This path is not built from BASE, so its {id} is an enrolled camera id rather than a framing
     * operation id.
     */
    val CONTROLS = EndpointSpec(
        "GET", "/lan-cameras/{id}/controls", "lan_camera",
        "Probe controls for this camera's active ONVIF video profile",
        example = "GET /v1/lan-cameras/{id}/controls",
        returns = "Relative/absolute PTZ and zoom advertisement, implemented controls, normalized ranges, checked_at. Zoom advertisement does not establish optical zoom. Unknown stays unknown."
    )

    /**
     * The order here matches the order in which install registers the handlers, and every spec
     * appears exactly once.
     */
    val ALL = listOf(CONFIG, CONFIGURE, START, LIST, STATUS, CANCEL, PHOTO, CONTROLS)

    fun install(route: Route, api: ApiServer, ready: () -> Unit) {
        // Reading the defaults is the only framing handler that takes no agent, path id or body.
        api.endpoint(route, CONFIG) { Reply.Json(api.app.cameraFraming.config()) }
        api.endpoint(route, CONFIGURE) {
            // CONFIGURE, START, PHOTO and CONTROLS call ready() first. CONFIG, LIST, STATUS and
            // CANCEL do not call it.
            ready()
            try {
                Reply.Json(api.app.cameraFraming.configure(it.body))
            } catch (_: IllegalArgumentException) {
                throw ErrorCatalog.error(
                    "invalid_parameter",
                    "Framing defaults must be finite numbers within the advertised hard limits."
                )
            }
        }
        api.endpoint(route, START) {
            ready()
            try {
                // The agent, the request source, the API service and the raw body all go to start
                // in one call. Validating the body and checking access happen inside start, not in
                // this handler.
                Reply.Json(api.app.cameraFraming.start(it.agent!!, it.source, api.service, it.body))
            } catch (_: CancellationException) {
                throw ErrorCatalog.error(
                    "agent_not_allowed", "Current camera, judgment or app access does not allow this operation."
                )
            } catch (_: IllegalArgumentException) {
                throw ErrorCatalog.error(
                    "invalid_parameter",
                    "Use enrolled camera ids, a valid small reference image and settings within GET /v1/lan-cameras/framing/config limits."
                )
            } catch (_: JSONException) {
                // JSONException is not a subtype of IllegalArgumentException, so malformed JSON
                // needs its own catch to be reported as invalid_parameter.
                throw ErrorCatalog.error(
                    "invalid_parameter", "Malformed framing configuration or reference image."
                )
            }
        }
        // LIST, STATUS and CANCEL give the caller's agent id to the service and add no error
        // mapping of their own.
        api.endpoint(route, LIST) { Reply.Json(api.app.cameraFraming.list(it.agent!!.id)) }
        api.endpoint(route, STATUS) { Reply.Json(api.app.cameraFraming.status(it.path("id")!!, it.agent!!.id)) }
        api.endpoint(route, CANCEL) { Reply.Json(api.app.cameraFraming.cancel(it.path("id")!!, it.agent!!.id)) }
        api.endpoint(route, PHOTO) {
            ready()
            try {
                // The bytes are always labelled image/jpeg, whatever MIME type the reference image
                // had.
                Reply.Bytes(api.app.cameraFraming.photo(it.path("id")!!, it.agent!!.id), "image/jpeg")
            } catch (_: CancellationException) {
                throw ErrorCatalog.error(
                    "agent_not_allowed", "Camera or app access changed; the retained photo is unavailable."
                )
            }
        }
        api.endpoint(route, CONTROLS) {
            ready()
            // Looks up the camera by a linear search through every enrolled camera. If no camera
            // has the path id, the request fails with not_found before any network work starts.
            val camera = api.app.lanCameras.all().firstOrNull { candidate -> candidate.id == it.path("id") }
                ?: throw ErrorCatalog.error("not_found", "Choose an enrolled camera id.")
            // ONVIF probing is blocking network I/O
            val controls = withContext(Dispatchers.IO) {
                try {
                    // A new Onvif client is built on every request. info() has to run first
                    // because controls needs the active profile it returns.
                    val client = Onvif(camera, api.app)
                    val info = client.info()
                    client.controls(info.profile).json()
                } catch (_: CameraFailure) {
                    // This error is thrown inside withContext and passes out to the handler
                    // unchanged. Only CameraFailure is converted.
                    throw ErrorCatalog.error(
                        "upstream_failed",
                        "Could not verify active-profile controls. No capability is inferred from failure."
                    )
                }
            }
            // The camera id is added to the probed controls JSON so that the reply says which
            // camera it describes.
            Reply.Json(controls.put("camera", camera.id))
        }
    }
}
