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

    @Test
    fun aRetryWithTheSameIdempotencyKeyReplaysTheFirstReplyOverHttpAndMcp() {
        AppStart.start().use { run ->
            val note = JSONObject().put("message", "checked the fridge").toString()
            val key = mapOf("Idempotency-Key" to "retry-key-0001")
            val (_, first) = run.call("POST", "/v1/log", note, headers = key)
            val (_, again) = run.call("POST", "/v1/log", note, headers = key)
            assertEquals(JSONObject(first).getString("request_id"), JSONObject(again).getString("idempotent_replay_of"))

            fun rpc(method: String, params: JSONObject) = run.json("POST", "/v1/mcp",
                JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params).toString())
            val tools = rpc("tools/list", JSONObject()).getJSONObject("result").getJSONArray("tools")
            val tool = (0 until tools.length()).map { tools.getJSONObject(it) }
                .first { it.getString("description").startsWith("Write a note") }.getString("name")
            fun noteViaMcp() = JSONObject(rpc("tools/call", JSONObject().put("name", tool).put("arguments",
                JSONObject(note).put("idempotency_key", "retry-key-0002"))).getJSONObject("result")
                .getJSONArray("content").getJSONObject(0).getString("text"))
            val viaMcp = noteViaMcp()
            assertEquals(viaMcp.getString("request_id"), noteViaMcp().getString("idempotent_replay_of"))
        }
    }

    @Test
    fun theOpenApiDocumentGuideAndChangesAnswer() {
        AppStart.start().use { run ->
            val openApi = run.json("GET", "/v1/openapi.json")
            assertTrue(openApi.getString("openapi").startsWith("3."))
            assertTrue(openApi.getJSONObject("paths").has("/v1/health"))
            val (status, guide) = run.call("GET", "/v1/guide")
            assertEquals(200, status)
            assertTrue(guide.contains("/v1/health"))
            val all = run.json("GET", "/v1/changes").getJSONArray("changes")
            val latest = run.json("GET", "/v1/changes?since=${run.json("GET", "/v1/changes").getInt("api_revision") - 1}")
                .getJSONArray("changes")
            assertTrue(all.length() > latest.length())
        }
    }
}
