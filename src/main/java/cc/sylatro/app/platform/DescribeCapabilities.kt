/*
 * Returns the capabilities that Capabilities.describe reports for this app and agent.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import org.json.JSONObject

internal fun PlatformApi.describeCapabilities(agent: Policy.Agent): JSONObject = Capabilities.describe(app, agent)
