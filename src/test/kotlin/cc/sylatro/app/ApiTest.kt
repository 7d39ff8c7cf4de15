package cc.sylatro.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The /v1 pipeline over HTTP from the running program: keys, unknown paths and MCP. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun aCallWithoutAValidKeyGets401AndAnUnknownPathTheJson404() {
        AppStart.start().use { run ->
            assertEquals(401, run.call("GET", "/v1/health", key = null).first)
            assertEquals(401, run.call("GET", "/v1/health", key = "not-a-key").first)
            val (status, body) = run.call("GET", "/v1/no-such-thing")
            assertEquals(404, status)
            assertTrue(JSONObject(body).has("error"))
        }
    }

    @Test
    fun mcpListsToolsAndCallsOne() {
        AppStart.start().use { run ->
            fun rpc(id: Int, method: String, params: JSONObject = JSONObject()) = run.json(
                "POST", "/v1/mcp",
                JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString(),
            )
            val tools = rpc(1, "tools/list").getJSONObject("result").getJSONArray("tools")
            val health = (0 until tools.length()).map { tools.getJSONObject(it).getString("name") }.first { "health" in it }
            val result = rpc(2, "tools/call", JSONObject().put("name", health)).getJSONObject("result")
            val text = result.getJSONArray("content").getJSONObject(0).getString("text")
            assertEquals("Tester", JSONObject(text).getString("agent"))
        }
    }
}
