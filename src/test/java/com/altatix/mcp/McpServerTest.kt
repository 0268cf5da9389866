/*
 * Drives McpServer end to end by passing JSON-RPC request bodies straight to its suspending handle
 * function, with no HTTP layer, and checking the returned McpExchange: status, session id and JSON
 * body. A stub tool and a stub registry stand in for the application's tools; the registry refuses
 * any session without a folder and builds its instructions from the folder. Helpers build request
 * bodies, block on handle, and pick out results or error codes. The server keeps sessions between
 * calls, so call counts are read from a session the test opened itself or from a server the test
 * built itself.
 */
package com.altatix.mcp

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutcome
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionRefusal
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlin.coroutines.coroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode

class McpServerTest {

    /**
     * The default run echoes the text argument with the caller's display name from the coroutine
     * context and the call id, so assertions see which caller and id the server supplied; tests
     * that probe failures pass their own run.
     */
    private class Tool(
        override val name: String,
        override val effect: ToolEffect = ToolEffect.READS,
        override val title: String = name,
        override val timeoutMillis: Long? = null,
        val run: suspend (ToolCall) -> ToolOutcome = {
            ToolOutcome(ToolStatus.SUCCEEDED, "${it.arguments["text"].asString()} for ${coroutineContext[McpCaller]?.name} as ${it.id}")
        },
    ) : AgentTool {
        override val description = "The $name tool."
        // Every stub tool declares one required string property, text, which tools/list must
        // render as its inputSchema.
        override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addStringProperty("text").required("text").build()

        override suspend fun call(call: ToolCall) = run(call)
    }

    /**
     * The refusal blocks any session whose folder is null and the instructions name the folder, so
     * passing folder = null exercises both the refusal and the absent instructions field.
     */
    private class Tools(
        private val tools: List<AgentTool>,
        private val prompts: List<McpPrompt> = emptyList(),
    ) : McpTools {
        override fun tools() = tools

        override fun prompts() = prompts

        override fun refusal(session: McpSession) = if (session.folder == null) "No folder, no tools." else null

        override fun instructions(session: McpSession) = session.folder?.let { "Work in $it." }
    }

    /**
     * One required argument and one optional one; {{focus|bugs}} falls back to bugs when focus is
     * missing or blank.
     */
    private val review = McpPrompt(
        "review", "Review", "Review a file.",
        listOf(McpPromptArgument("path", "The file.", required = true), McpPromptArgument("focus", "What to look for.")),
        "Review {{path}} for {{focus|bugs}}.",
    )

    private val server = McpServer("test", "Test", "1.0", Tools(listOf(Tool("echo")), listOf(review)))

    /**
     * runBlocking turns the suspending handle into a plain call; folder defaults to /w so tools
     * are allowed unless a test passes null.
     */
    private fun McpServer.send(body: String, session: String? = null, folder: String? = "/w") =
        runBlocking { handle(body, session, folder) }

    private fun rpc(method: String, params: String = "{}", id: Int = 1) =
        """{"jsonrpc":"2.0","id":$id,"method":"$method","params":$params}"""

    /**
     * The default revision is one the server echoes back; a test passes an unknown one to reach
     * the fallback.
     */
    private fun initialize(version: String = "2025-06-18") =
        rpc("initialize", """{"protocolVersion":"$version","clientInfo":{"name":"claude-code","version":"2"}}""")

    /** The HTTP status and the JSON-RPC error code of an exchange that failed. */
    private fun McpExchange.failure() = status to body!!["error"]["code"].asInt()

    /**
     * Throws on a reply with no body, such as a 202, so use it only where a JSON-RPC answer is
     * expected.
     */
    private fun McpServer.result(body: String, session: String? = null, folder: String? = "/w"): JsonNode =
        send(body, session, folder).body!!["result"]

    /**
     * Only for failed calls: a tool failure arrives as a normal result with isError true, not as a
     * JSON-RPC error, and its message is the first content item.
     */
    private fun McpServer.toolText(params: String, session: String? = null, folder: String? = "/w"): String {
        val result = result(rpc("tools/call", params), session, folder)
        assertTrue(result["isError"].asBoolean(), result.toString())
        return result["content"][0]["text"].asString()
    }

    @Test
    fun `initialize negotiates the revision and opens a session`() {
        val known = server.send(initialize())
        assertEquals(200, known.status)
        assertNotNull(server.sessions.find(known.session!!))
        val result = known.body!!["result"]
        assertEquals("2025-06-18", result["protocolVersion"].asString())
        assertTrue(result["capabilities"].has("prompts"))
        assertEquals("""{"name":"test","title":"Test","version":"1.0"}""", result["serverInfo"].toString())
        assertEquals("Work in /w.", result["instructions"].asString())

        // An unknown revision falls back to McpVersions.NEWEST, no prompts means no prompts
        // capability, and a null folder makes instructions null, so the field is left out.
        val bare = McpServer("test", "Test", "1.0", Tools(emptyList())).result(initialize(version = "1999-01-01"), folder = null)
        assertEquals(McpVersions.NEWEST, bare["protocolVersion"].asString())
        assertFalse(bare["capabilities"].has("prompts"))
        assertFalse(bare.has("instructions"))
    }

    @Test
    fun `ping answers an empty result`() {
        // The reply keeps the request id, 7 here, and carries an empty result object.
        val reply = server.send(rpc("ping", id = 7)).body!!
        assertEquals("""{"jsonrpc":"2.0","id":7,"result":{}}""", reply.toString())
    }

    @Test
    fun `tools list describes each tool`() {
        val tools = listOf(Tool("read"), Tool("write", ToolEffect.LOCAL, title = "Write it"), Tool("fetch", ToolEffect.EXTERNAL))
        val listed = McpServer("test", "Test", "1.0", Tools(tools)).result(rpc("tools/list"))["tools"]
        // title is left out when it equals the name, as the AgentTool default does, and sent when
        // the tool sets its own.
        assertFalse(listed[0].has("title"))
        assertEquals("Write it", listed[1]["title"].asString())
        val schema = listed[0]["inputSchema"]
        assertEquals("object", schema["type"].asString())
        assertEquals("string", schema["properties"]["text"]["type"].asString())
        assertEquals("""["text"]""", schema["required"].toString())
        // The hints follow the effect: READS gives read-only and not open-world, LOCAL gives
        // neither, EXTERNAL gives open-world only.
        val hints = listed.values().map { it["annotations"].let { a -> a["readOnlyHint"].asBoolean() to a["openWorldHint"].asBoolean() } }
        assertEquals(listOf(true to false, false to false, false to true), hints)
    }

    @Test
    fun `tools call runs the named tool as the client`() {
        val session = server.send(initialize()).session
        val result = server.result(rpc("tools/call", """{"name":"echo","arguments":{"text":"hi"}}"""), session)
        // With no tool-use id in _meta, the call id is built from the session id and a counter, so
        // the first call on this fresh session is mcp-<session>-1.
        assertEquals("""{"content":[{"type":"text","text":"hi for Claude Code as mcp-$session-1"}],"isError":false}""", result.toString())
        // A tool-use id under _meta replaces the built id.
        val named = server.result(rpc("tools/call", """{"name":"echo","arguments":{"text":"hi"},"_meta":{"claudecode/toolUseId":"toolu_1"}}"""), session)
        assertEquals("hi for Claude Code as toolu_1", named["content"][0]["text"].asString())
        // Both calls count on the session, the one with a _meta id included.
        assertEquals(2, server.sessions.find(session!!)!!.calls)
    }

    @Test
    fun `tools call turns every failure into a tool error`() {
        // Each tool reaches one failure path: a SessionRefusal, a timeout shorter than its delay,
        // a throw from a read-only tool and from an acting one, and a FAILED outcome.
        val tools = listOf(
            Tool("echo"),
            Tool("guarded") { throw SessionRefusal("not in this folder") },
            Tool("slow", timeoutMillis = 1_000) { delay(10_000); ToolOutcome(ToolStatus.SUCCEEDED, "late") },
            Tool("reader") { error("/secret/path") },
            Tool("writer", ToolEffect.LOCAL) { error("/secret/path") },
            Tool("broken") { ToolOutcome(ToolStatus.FAILED, "Disk full.") },
        )
        val server = McpServer("test", "Test", "1.0", Tools(tools))
        // With no name, the reply lists every tool name in registry order.
        assertEquals("A tools/call names no tool. Name one of: echo, guarded, slow, reader, writer, broken.", server.toolText("{}"))
        assertTrue(server.toolText("""{"name":"nope"}""").startsWith("There is no tool named nope."))
        assertEquals("The arguments of echo must be a JSON object.", server.toolText("""{"name":"echo","arguments":[1]}"""))
        // A folder-less session gets the registry's refusal text before any tool runs.
        assertEquals("No folder, no tools.", server.toolText("""{"name":"echo","arguments":{"text":"a"}}""", folder = null))
        // The SessionRefusal message is passed on after a Refused: prefix.
        assertEquals("Refused: not in this folder", server.toolText("""{"name":"guarded"}"""))
        // The tool's own 1 000 ms deadline overrides the default and cuts the 10 s delay short;
        // the text reports the limit in whole seconds.
        assertTrue(server.toolText("""{"name":"slow"}""").startsWith("slow took longer than 1 s and was stopped."))
        // The thrown message never reaches the model; a READS tool is reported as safe to do
        // without.
        assertEquals("reader failed unexpectedly. Go on without it.", server.toolText("""{"name":"reader"}"""))
        // Because LOCAL acts, the same throw is reported as possibly having taken effect.
        assertEquals("writer failed part-way, and may have taken effect: check before trying again.", server.toolText("""{"name":"writer"}"""))
        // A FAILED outcome passes its own text unchanged.
        assertEquals("Disk full.", server.toolText("""{"name":"broken"}"""))
        // Only the five calls that reached a tool count, on the one anonymous session of the folder.
        assertEquals(5, server.sessions.anonymous("/w").calls)
    }

    @Test
    fun `prompts are listed and filled`() {
        val listed = server.result(rpc("prompts/list"))["prompts"][0]
        assertEquals("review", listed["name"].asString())
        // Arguments keep declaration order, each with its required flag.
        assertEquals(listOf(true, false), listed["arguments"].values().map { it["required"].asBoolean() })

        fun text(arguments: String) =
            server.result(rpc("prompts/get", """{"name":"review","arguments":$arguments}"""))["messages"][0]["content"]["text"].asString()
        // A blank value counts as missing, so the {{focus|bugs}} default applies.
        assertEquals("Review a.kt for bugs.", text("""{"path":"a.kt","focus":"  "}"""))
        // Values are trimmed, and a non-string such as 7 is written out as text.
        assertEquals("Review a.kt for 7.", text("""{"path":" a.kt ","focus":7}"""))

        val missing = server.send(rpc("prompts/get", """{"name":"review","arguments":{}}""")).body!!["error"]
        // Unlike a tool failure, a missing required prompt argument is a JSON-RPC error with
        // INVALID_PARAMS.
        assertEquals(McpServer.INVALID_PARAMS to "review needs path.", missing["code"].asInt() to missing["message"].asString())
        val unknown = server.send(rpc("prompts/get", """{"name":"nope"}""")).body!!["error"]
        assertEquals("There is no prompt named nope. Prompts: review.", unknown["message"].asString())
        assertEquals(McpServer.INVALID_PARAMS, unknown["code"].asInt())
    }

    @Test
    fun `batches and notifications are answered item by item`() {
        val notification = """{"jsonrpc":"2.0","method":"notifications/initialized"}"""
        // The notification gets no reply item, and the unknown method gets METHOD_NOT_FOUND in its
        // place, so the batch answers ids 1 and 3 in order.
        val batch = server.send("""[${rpc("ping")},$notification,${rpc("nope", id = 3)}]""")
        assertEquals(200, batch.status)
        assertEquals(listOf(1, 3), batch.body!!.values().map { it["id"].asInt() })
        assertEquals(McpServer.METHOD_NOT_FOUND, batch.body!![1]["error"]["code"].asInt())

        // Nothing to answer, a lone notification or a batch of a notification and a response,
        // gives 202 with no body.
        assertEquals(McpExchange(202, null), server.send(notification))
        assertEquals(McpExchange(202, null), server.send("""[$notification,{"jsonrpc":"2.0","id":5,"result":{}}]"""))
        // An empty batch and unparseable text fail the whole request with 400.
        assertEquals(400 to McpServer.INVALID_REQUEST, server.send("[]").failure())
        assertEquals(400 to McpServer.PARSE_ERROR, server.send("{not json").failure())

        // These parse as JSON but break the JSON-RPC shape; each still gets 200 and
        // INVALID_REQUEST, inside an array when sent as a batch.
        val malformed = listOf(
            """{"jsonrpc":"1.0","id":1,"method":"ping"}""",
            """{"jsonrpc":{"v":"2.0"},"id":1,"method":"ping"}""",
            """{"jsonrpc":"2.0","id":1,"method":{"name":"initialize"}}""",
            """[{"jsonrpc":"2.0","id":1,"method":["initialize"]}]""",
        )
        for (body in malformed) {
            val reply = server.send(body)
            assertEquals(200, reply.status, body)
            val error = if (reply.body!!.isArray) reply.body!![0]["error"] else reply.body!!["error"]
            assertEquals(McpServer.INVALID_REQUEST, error["code"].asInt(), body)
        }
    }

    @Test
    fun `sessions are found, touched, ended and opened again`() {
        // An id the server never issued is a 404 with SESSION_NOT_FOUND, not a fallback to the
        // anonymous session.
        val unknown = server.send(rpc("ping"), "no-such-session")
        assertEquals(404 to McpServer.SESSION_NOT_FOUND, unknown.failure())

        val id = server.send(initialize()).session!!
        val session = server.sessions.find(id)!!
        // Times come from the millisecond clock, so the pause makes lastUsed strictly later than
        // since.
        Thread.sleep(5)
        assertEquals(200, server.send(rpc("ping"), id).status)
        assertTrue(session.lastUsed > session.since)

        assertTrue(server.end(id))
        assertFalse(server.end(id))
        assertEquals(404, server.send(rpc("ping"), id).status)
        // initialize ignores the ended id it is sent with and opens a session under a new id; the
        // old one stays gone.
        val again = server.send(initialize(), id)
        assertEquals(200, again.status)
        assertNotEquals(id, again.session)
        assertNull(server.sessions.find(id))
    }

    @Test
    fun `the caller is named for the user`() {
        // Known client names map to display names, an unrecognised one passes through unchanged,
        // and a blank one gets a generic phrase.
        val names = listOf("claude-codex", "openai-codex", "Zed", " ").map { McpCaller(it).name }
        assertEquals(listOf("Claude Code", "Codex", "Zed", "A coding agent"), names)
    }
}
