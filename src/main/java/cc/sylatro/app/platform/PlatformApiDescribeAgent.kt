/*
 * Bundles the agent's device capability description, the guide text and the tool schema into one
 * JSON reply.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import org.json.JSONObject

internal suspend fun PlatformApi.describeAgent(agent: Policy.Agent): JSONObject =
    JSONObject()
        .put("device", Capabilities.describe(app, agent))
        .put("instructions", PlatformApi.GUIDE)
        .put("tools", PlatformApi.schema())
