/*
 * Wraps the shared tool schema under a "tools" key, with no device details.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import org.json.JSONObject

internal suspend fun listTools(agent: Policy.Agent): JSONObject =
    JSONObject().put("tools", PlatformApi.schema())
