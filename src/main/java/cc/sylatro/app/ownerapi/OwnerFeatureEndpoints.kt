/*
 * Describes the owner feature, applet, resource-job, callback, settings and agent-profile
 * endpoints as EndpointSpec values, with no handling logic of its own. Most read-only specs go
 * through the private read helper, and the rest are built directly when they need a query, a body,
 * another method or another group. The private parameter lists, private-field sets and error codes
 * exist only to feed CONFIGURE and PROFILE_SET. ALL gathers every spec declared here into one
 * list.
 */
package cc.sylatro.app.ownerapi

import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.Param

/** Owner feature endpoint documentation. */
object OwnerFeatureEndpoints {
    /**
     * Fixes the method to GET, the group to owner_features and the four positional flags to true,
     * false, false, false, and builds the example by prefixing /v1 to the path, so "/applets"
     * yields "GET /v1/applets".
     */
    private fun read(path: String, summary: String, returns: String) =
        EndpointSpec("GET", path, "owner_features", summary, true, false, false, false,
            example = "GET /v1$path", returns = returns)

    val FEATURES = read("/owner/features",
        "Owner feature coverage, approval actions and security boundaries",
        "actions[{action, options}], HTTP/MCP discovery links, owner-only operations; no credentials")

    val APPLETS = read("/applets",
        "Native and agent-built applets visible to this agent",
        "native applet ids, state URLs, your tally-watch applets; no other agent's tour")

    val DOG = read("/applets/dog-monitor",
        "Pet monitor status, models, camera, today's totals and recent readings",
        "running, models, camera, cameras, camera_search_delays (effective seconds per camera), camera_search_delay_default_s=60, feeding (saved food-view and sampled eating-sound response; setup on device), pan_search, searching, scanning, error code, today totals, recent verdicts; does not take a photo")

    /**
     * Built directly because read cannot take a query; it passes only three positional flags and
     * leaves the remaining arguments to EndpointSpec's defaults.
     */
    val DOG_HISTORY = EndpointSpec("GET", "/applets/dog-monitor/history",
        "owner_features",
        "Pet monitor readings and daily summaries, without taking new photos",
        true, false, false,
        query = listOf(Param("limit", "integer", "Newest 1-500 readings (default 100)")),
        example = "GET /v1/applets/dog-monitor/history?limit=100",
        returns = "readings, today, timezone")

    /**
     * media = true because the body is JPEG bytes, not JSON; the capture time travels in the
     * X-Sylatro-Frame-At header.
     */
    val DOG_FRAME = EndpointSpec("GET", "/applets/dog-monitor/frame", "owner_features",
        "Pet monitor's existing latest frame; never opens the camera",
        true, false, false, media = true,
        example = "GET /v1/applets/dog-monitor/frame",
        returns = "JPEG bytes; X-Sylatro-Frame-At; not_found when no frame, capability_disabled when camera access is off")

    /**
     * Built directly for the same reason as DOG_HISTORY: its optional language query parameter
     * needs the full constructor.
     */
    val RESOURCES = EndpointSpec("GET", "/resources", "owner_features",
        "Required downloads and bundled/system dependencies",
        true, false, false,
        query = listOf(Param("language", "string", "BCP-47 language tag for Android speech/TTS readiness, e.g. en-US; default phone language")),
        example = "GET /v1/resources?language=en-US",
        returns = "resources[id,kind,installed,state,download_bytes,disk_bytes,percent,operations], jobs_url; Android speech/TTS are owner-managed; OCR/barcode bundled")

    val JOBS = read("/resource-jobs",
        "Your resource download/check/delete jobs",
        "jobs[id,resource,operation,status,percent,result,error]; completed download means verified where supported")

    /**
     * Because read concatenates the path, this example keeps the literal placeholder, "GET
     * /v1/resource-jobs/{id}", rather than a sample id.
     */
    val JOB = read("/resource-jobs/{id}", "One of your resource jobs",
        "job status/progress/result/error; no APK filesystem paths")
    /**
     * Shares JOB's path and differs only by method; read cannot be used because it always produces
     * GET.
     */
    val CANCEL = EndpointSpec("DELETE", "/resource-jobs/{id}", "owner_features",
        "Cancel your resource job; SDK-managed transfers may continue after the waiter is cancelled",
        true, false, false,
        example = "DELETE /v1/resource-jobs/r123",
        returns = "status; cancellation is best effort for Android/ML Kit managed transfers")
    val REMOTE = read("/remote-view",
        "Remote viewing and photo-sharing policy status",
        "configured,enabled,linked,dog_photo,viewer_issuance=owner_only,link_requires_google_consent; never link codes or viewer tokens")
    val CALLBACK = read("/callback", "Your callback configuration without its secret",
        "set,host,secret_readable=false,test path")
    val DELIVERY = read("/delivery", "Your alert/callback delivery status and permitted destination ids",
        "outbox status, attempts, next_at, last error; destinations id/name/enabled only, no URL or signing secrets; alert list URL")
    val SETTINGS = read("/owner/settings",
        "Supplemental owner settings, model-key presence and consent requirements",
        "update_offers,remote,own_keys provider/configured flags,configuration_grant; no key suffixes or tokens")

    /**
     * Handed to CONFIGURE as privateFields; the single name must match the "options" body
     * parameter declared below.
     */
    private val optionNames = setOf("options")
    /**
     * Both fields are required, and action is limited to the values in OwnerActions.NAMES.
     */
    private val params = listOf(
        Param("action", "string", "Action from GET /v1/owner/features", required = true, enum = OwnerActions.NAMES),
        Param("options", "object", "Exact action options from GET /v1/owner/features; unknown fields and all credential fields refused", required = true)
    )
    /**
     * Error codes listed only for CONFIGURE; no other spec here declares errors.
     */
    private val errorCodes = listOf("invalid_parameter", "agent_not_allowed", "forbidden")
    /**
     * The response is an operation to poll, not the applied change, because
     * execution waits for both the grant and phone approval.
     */
    val CONFIGURE = EndpointSpec("POST", "/owner/configure", "owner_features",
        "Propose an exact owner change; it executes only after this agent has the separate " +
            "owner.configuration grant AND the owner approves it on the phone",
        true, false, true, body = params,
        example = "POST /v1/owner/configure {\"action\":\"resource.download\"," +
            "\"options\":{\"resource\":\"wake-english\"}}",
        returns = "durable v2 operation: awaiting_owner/completed/failed; inspect /v2/operations/{id} or MCP " +
            "sylatro_operation_get; resource operations return a resource job id after approval",
        errors = errorCodes, privateFields = optionNames)

    /**
     * Unlike the specs above, both profile specs belong to the "status" group, so they are written
     * out in full.
     */
    val PROFILE = EndpointSpec("GET", "/agent/profile", "status", "Your display name and artwork",
        true, false, false, false,
        example = "GET /v1/agent/profile",
        returns = "self-supplied name and artwork; no verified identity claim")
    /**
     * Handed to PROFILE_SET as privateFields; these two names match the base64 artwork parameters
     * in profileParams.
     */
    private val artworkFields = setOf("icon_base64", "wordmark_base64")
    /**
     * None of these parameters is marked required, so a body may carry only one of them, as the
     * name-only example shows.
     */
    private val profileParams = listOf(
        Param("name", "string", "1-24 letters, digits, space, _ or -"),
        Param("icon_base64", "string", "PNG, at most 128 KiB; null removes"),
        Param("wordmark_base64", "string", "PNG, at most 128 KiB; null removes")
    )
    val PROFILE_SET = EndpointSpec("POST", "/agent/profile", "status",
        "Update your self-supplied name and artwork", true, false, true,
        body = profileParams, example = "POST /v1/agent/profile {\"name\":\"Soly\"}",
        returns = "updated profile; unverified self-description", privateFields = artworkFields)

    /**
     * The order here does not follow declaration order: the two profile specs come first and
     * CONFIGURE comes last.
     */
    val ALL = listOf(PROFILE, PROFILE_SET, FEATURES, APPLETS, DOG, DOG_HISTORY, DOG_FRAME, RESOURCES, JOBS,
        JOB, CANCEL, REMOTE, CALLBACK, DELIVERY, SETTINGS, CONFIGURE)
}
