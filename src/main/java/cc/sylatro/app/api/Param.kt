package cc.sylatro.app.api

/**
 * One parameter: used for HTTP query and JSON body fields, OpenAPI schema
 * entries and MCP tool arguments.
 */
data class Param(
    val name: String,
    /** JSON type name, such as string, array or object|array. */
    val type: String,
    val description: String,
    val required: Boolean = false,
    /** Allowed values, when the argument is restricted to a fixed set. */
    val enum: List<String>? = null,
)
