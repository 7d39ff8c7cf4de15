package cc.sylatro.app.schedule

import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.Param

/** The schedule endpoints served by [ScheduleModule]. */
object ScheduleEndpoints {

    val SET = EndpointSpec(
        method = "POST", path = "/schedule", capability = "schedule",
        summary = "Hand the phone an action manifest, or a URL it polls for one; the owner approves each new manifest once",
        body = listOf(
            Param("manifest", "object", "{timezone?, actions: [{id, name?, when, do, save_as?, send_to?}]} (see the guide)"),
            Param("url", "string", "A public https:// address serving the manifest (instead of manifest)"),
            Param("poll_minutes", "integer", "How often the url is polled, 15-1440 (default 60)"),
        ),
        example = "POST /v1/schedule {\"manifest\":{\"actions\":[{\"id\":\"weather\",\"when\":{\"every_minutes\":60},\"do\":{\"call\":\"GET /v1/weather\"}}]}}",
        returns = "status (awaiting_owner, active or unchanged), digest, actions, note",
        errors = listOf("capability_disabled", "invalid_parameter", "upstream_failed"),
        maxBody = ScheduleRules.MAX_MANIFEST_BYTES * 2,
    )

    val MANIFEST = EndpointSpec(
        method = "GET", path = "/schedule/manifest", capability = "schedule",
        summary = "Your exact submitted manifests: the approved one and the one awaiting the owner",
        example = "GET /v1/schedule/manifest",
        returns = "active (manifest or null), pending (manifest or null)",
    )

    val GET = EndpointSpec(
        method = "GET", path = "/schedule", capability = "schedule",
        summary = "Your schedule: status, each action's next run and last result, the polled source and saved files",
        example = "GET /v1/schedule",
        returns = "status (none, awaiting_owner, active or paused), timezone, source{url, poll_minutes, last_poll, " +
            "last_error}, active{digest, approved_at, actions[{id, name, summary, next_at, runs, last_run_at, " +
            "last_status, last_error}]}, pending{digest, received_at, actions[{id, summary}]}, assets[]",
    )

    val RUN = EndpointSpec(
        method = "POST", path = "/schedule/run/{id}", capability = "schedule",
        summary = "Run one action of the approved schedule now",
        example = "POST /v1/schedule/run/weather",
        returns = "id, status (ok or error), http, error, result",
        errors = listOf("capability_disabled", "not_found"),
    )

    val PAUSE = EndpointSpec(
        method = "POST", path = "/schedule/pause", capability = "schedule",
        summary = "Pause or resume the approved schedule",
        body = listOf(Param("paused", "boolean", "true pauses, false resumes", true)),
        example = "POST /v1/schedule/pause {\"paused\":true}",
        returns = "paused",
        errors = listOf("invalid_parameter", "not_found"),
    )

    val DELETE = EndpointSpec(
        method = "DELETE", path = "/schedule", capability = "schedule",
        summary = "Remove your schedule (approved and pending) and, unless kept, its saved files",
        query = listOf(Param("keep_assets", "boolean", "true keeps the saved files")),
        example = "DELETE /v1/schedule?keep_assets=true",
        returns = "removed",
    )

    val ASSETS = EndpointSpec(
        method = "GET", path = "/schedule/assets", capability = "schedule",
        summary = "The files your schedule saved (100 files / 100 MB, kept 30 days)",
        example = "GET /v1/schedule/assets",
        returns = "assets[{name, mime, size, sha256, created_at, by}]",
    )

    val ASSET = EndpointSpec(
        method = "GET", path = "/schedule/assets/{name}", capability = "schedule",
        summary = "One saved file, as its bytes",
        media = true,
        example = "GET /v1/schedule/assets/pics",
        returns = "the file's bytes with its Content-Type",
        errors = listOf("not_found"),
    )

    val ASSET_DELETE = EndpointSpec(
        method = "DELETE", path = "/schedule/assets/{name}", capability = "schedule",
        summary = "Delete one saved file",
        example = "DELETE /v1/schedule/assets/pics",
        returns = "deleted",
        errors = listOf("not_found"),
    )

    val all = listOf(SET, MANIFEST, GET, RUN, PAUSE, DELETE, ASSETS, ASSET, ASSET_DELETE)
}
