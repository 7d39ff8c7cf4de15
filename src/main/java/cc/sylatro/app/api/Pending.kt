package cc.sylatro.app.api

import org.json.JSONObject

/**
 * A typed answer that is not a result yet: ask the same question again after
 * `retry_after_s`. Two codes share this shape:
 *
 *   - `job_queued`: work is enqueued on the owner's phone; poll with the job id.
 *   - `consent_pending`: the owner has not decided yet; ask again for their answer.
 */
object Pending {
    fun body(
        code: String,
        id: String,
        pollUrl: String,
        requestId: String,
        /** Seconds to wait before asking again. */
        retryAfterS: Int = 1,
    ): JSONObject {
        // Only the two codes in the Pending schema enum are accepted; any other code throws
        // IllegalArgumentException.
        require(code == "consent_pending" || code == "job_queued")
        return JSONObject()
            .put("pending", true)
            .put("code", code)
            .put("id", id)
            .put("poll_url", pollUrl)
            .put("retry_after_s", retryAfterS)
            .put("request_id", requestId)
    }
}
