package cc.sylatro.app.interact

/**
 * A refusal from the interaction rules or store: [code] names the kind of failure
 * (invalid_parameter, not_found, conflict, too_many_open, payload_too_large), which
 * [InteractionModule.fail] turns into the matching API error.
 */
class InteractionError(val code: String, message: String) : Exception(message)
