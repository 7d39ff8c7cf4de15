/*
 * Returns the OpenAPI document that PlatformApi.openApi builds, whatever the agent.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import org.json.JSONObject

internal fun openApiFor(agent: Policy.Agent): JSONObject = PlatformApi.openApi()
