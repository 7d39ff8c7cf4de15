package cc.sylatro.app.feedback

/**
 * A report the store refuses: [code] is the API error id ("invalid_parameter", "not_found",
 * "rate_limited", "internal"), the message is shown to the owner or the agent.
 */
class FeedbackError(val code: String, message: String) : Exception(message)
