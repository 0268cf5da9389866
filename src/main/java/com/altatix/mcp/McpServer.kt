package com.altatix.mcp

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionRefusal
import dev.langchain4j.internal.JsonSchemaElementJsonUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ObjectNode

/**
 * The MCP server: JSON-RPC 2.0 over Streamable HTTP.
 * Answers `initialize`, `ping`, `tools/list`, `tools/call`, `prompts/list`
 * and `prompts/get`.
 *
 * It knows nothing of HTTP: [handle] takes the already-read JSON body, the
 * request's `Mcp-Session-Id`, and the agent's folder.
 *
 * Every tool call runs under a timeout; failures are returned as tool results
 * (`isError`) the model can adapt to — a broken tool never kills the server.
 */
class McpServer(
    private val name: String,
    private val title: String,
    private val version: String,
    private val tools: McpTools,
    /**
     * The open Streamable-HTTP sessions this server remembers — [end] closes one
     * when the client ends it, and a request carrying an `Mcp-Session-Id` that is
     * not open is refused (404 means re-initialize).
     */
    val sessions: McpSessions = McpSessions(),
    private val callTimeoutMillis: Long = CALL_TIMEOUT_MILLIS,
) {
    private val mapper = JsonMapper.builder().build()
    /**
     * Shared across all sessions of this server. Generated call ids are therefore unique per
     * server instance, not per session.
     */
    private val anonymousCalls = AtomicLong()

    /**
     * Answer one JSON-RPC message (or a JSON-RPC batch), or accept a
     * notification. Batches are answered item by item — one reply per request,
     * none for notifications and responses — and a batch of only those yields no
     * reply at all.
     *
     * An `initialize` may open a session; its id then comes back with the exchange.
     *
     * @param folder the agent's folder.
     * @return `200` with the body, or `202` with nothing, for a notification; `400`
     *   when the body is not JSON or is an empty batch; `404` when the carried
     *   session has ended.
     */
    suspend fun handle(
        text: String,
        sessionId: String?,
        folder: String?,
    ): McpExchange {
        // An empty or whitespace-only body reads as a missing node, not an exception. It is mapped
        // to the same parse error as malformed JSON.
        val message = try {
            mapper.readTree(text)?.takeUnless { it.isMissingNode }
        } catch (e: Exception) {
            null
        } ?: return McpExchange(400, error(null, PARSE_ERROR, "The body is not JSON."))

        var session: McpSession? = null
        // An initialize, or a batch holding one, skips the session check, so a client
        // re-initializing with a stale `Mcp-Session-Id` gets a new session instead of a 404. In
        // such a batch the other items run without that stale session.
        if (!message.opens() && sessionId != null) {
            session = sessions.find(sessionId) ?: return McpExchange(
                404,
                error(null, SESSION_NOT_FOUND, "There is no session $sessionId: initialize again.")
            )
        }

        // Answer one message, and keep its session. Only an `initialize` opens
        // one, so a batch can leave one behind, but never take one away.
        var opened: String? = null
        suspend fun answer(message: JsonNode): JsonNode? {
            val (reply, made) = request(message, session, folder)
            if (made != null) {
                // Later items in the same batch use the session an earlier initialize opened. If a
                // batch holds two initializes, the last one wins in both `session` and `opened`.
                session = made
                opened = made.id
            }
            return reply
        }

        if (message.isArray) {
            if (message.isEmpty) {
                return McpExchange(400, error(null, INVALID_REQUEST, "An empty batch."))
            }
            val replies = mapper.createArrayNode()
            message.forEach { answer(it)?.let(replies::add) }
            // Nothing answered: every item was a notification or a response.
            return if (replies.isEmpty) McpExchange(202, null, opened) else McpExchange(200, replies, opened)
        }
        val reply = answer(message)
        return if (reply == null) McpExchange(202, null, opened) else McpExchange(200, reply, opened)
    }

    /** Close the open session [sessionId]. @return whether there was one to close. */
    fun end(sessionId: String): Boolean = sessions.end(sessionId)

    /** The reply for one message, or null when it is a notification or a response. */
    private suspend fun request(
        message: JsonNode,
        session: McpSession?,
        folder: String?,
    ): Pair<JsonNode?, McpSession?> {
        val id = message["id"]
        val method = message["method"]?.takeIf { it.isString }?.asString()
        // A request needs `"jsonrpc": "2.0"` and a string `method`; a non-string method counts as
        // absent. A response is recognised by id plus result or error, without checking `jsonrpc`.
        val isRequest =
            message.isObject && message["jsonrpc"]?.asString("") == "2.0" && method != null
        // Neither a request nor a response: the request is malformed.
        val isResponse =
            message.isObject && id != null && method == null &&
                (message.has("result") || message.has("error"))
        if (!isRequest && !isResponse) {
            return error(id, INVALID_REQUEST, "Not a JSON-RPC 2.0 request.") to null
        }
        // A notification (no id), and a client response to a server request, get no reply.
        if (!isRequest || id == null || id.isNull) return null to null
        // Params that are not an object are ignored. An initialize with bad params still opens a
        // session, with an empty client name and version.
        val params = message["params"]?.takeIf { it.isObject }

        // The handshake is the one that may open a session.
        if (method == "initialize") {
            val opened = initialize(params, folder)
            return result(id, initialized(opened)) to opened
        }

        // A request without a session id still runs, under the session
        // `sessions.anonymous(folder)` gives.
        val current = session ?: sessions.anonymous(folder)
        current.touch(System.currentTimeMillis())
        val reply = when (method) {
            "ping" -> result(id, mapper.createObjectNode())
            "tools/list" -> result(id, list())
            "tools/call" -> result(id, call(params, current))
            "prompts/list" -> result(id, prompts())
            "prompts/get" -> prompt(id, params)
            else -> error(id, METHOD_NOT_FOUND, "This server does not answer $method.")
        }
        return reply to null
    }

    private fun initialize(params: JsonNode?, folder: String?): McpSession {
        val client = params?.get("clientInfo")
        val clientName = client?.get("name")?.takeIf { it.isString }?.asString().orEmpty()
        val clientVersion = client?.get("version")?.takeIf { it.isString }?.asString().orEmpty()
        val asked = params?.get("protocolVersion")?.takeIf { it.isString }?.asString()
        // A blank folder is passed on as null.
        return sessions.open(clientName, clientVersion, folder?.takeIf(String::isNotBlank), McpVersions.negotiate(asked))
    }

    private fun initialized(session: McpSession): ObjectNode =
        mapper.createObjectNode().apply {
            put("protocolVersion", session.protocolVersion)
            putObject("capabilities").apply {
                // `listChanged: false`: the server sends no list-changed notifications.
                putObject("tools").put("listChanged", false)
                // Present only when there are prompts to offer.
                if (tools.prompts().isNotEmpty()) putObject("prompts").put("listChanged", false)
            }
            putObject("serverInfo").put("name", name).put("title", title).put("version", version)
            // The `instructions` field is left out when there are none for this session.
            tools.instructions(session)?.let { put("instructions", it) }
        }

    private fun list(): ObjectNode =
        mapper.createObjectNode().apply {
            val listed = putArray("tools")
            tools.tools().forEach { listed.add(describe(it)) }
        }

    private fun describe(tool: AgentTool): ObjectNode =
        mapper.createObjectNode().apply {
            put("name", tool.name)
            // The title is sent only when it adds something beyond the name.
            if (tool.title != tool.name) put("title", tool.title)
            put("description", tool.description)
            set("inputSchema", schema(tool))
            // A tool is read-only exactly when its effect does not act. It is open-world only for
            // EXTERNAL effects.
            putObject("annotations")
                .put("readOnlyHint", !tool.effect.acts)
                .put("openWorldHint", tool.effect == ToolEffect.EXTERNAL)
        }

    private fun schema(tool: AgentTool): ObjectNode {
        // `tool.parameters` is a JSON-Schema object. A schema that is not an
        // object becomes an empty object schema.
        val node: JsonNode = mapper.valueToTree(JsonSchemaElementJsonUtils.toMap(tool.parameters))
        // A schema that is not an object is replaced by an empty one. The line below then gives it
        // `"type": "object"`, so `inputSchema` always declares a type.
        val schema = node as? ObjectNode ?: mapper.createObjectNode()
        if (!schema.has("type")) schema.put("type", "object")
        return schema
    }

    private suspend fun call(
        params: JsonNode?,
        session: McpSession,
    ): ObjectNode {
        val name = params?.get("name")?.takeIf { it.isString }?.asString()
            ?: return toolError("A tools/call names no tool. Name one of: ${names()}.")
        // Names match exactly; if two tools share a name, the first listed one is called.
        val tool = tools.tools().firstOrNull { it.name == name }
            ?: return toolError("There is no tool named $name. Use one of: ${names()}.")
        val arguments = params.get("arguments")
        // A missing or JSON-null `arguments` is allowed and reaches the tool as an empty object.
        if (arguments != null && !arguments.isNull && !arguments.isObject) {
            return toolError("The arguments of $name must be a JSON object.")
        }
        // The policy point: the session may be refused a call before it reaches the tool.
        tools.refusal(session)?.let { return toolError(it) }
        session.called()

        // Claude Code names each call with a unique id in `_meta`; a client that
        // sends none is numbered, so the server keeps counting what it ran.
        val callId = params.get("_meta")?.get(CLAUDE_CALL_ID)
            ?.takeIf { it.isString }?.asString()
            ?: "mcp-${session.id ?: "anonymous"}-${anonymousCalls.incrementAndGet()}"
        // TimeoutCancellationException is a CancellationException, so its catch must come before
        // the rethrow below. Otherwise a timeout would escape as a cancellation instead of
        // becoming a tool error.
        return try {
            val timeout = tool.timeoutMillis ?: callTimeoutMillis
            val outcome = withTimeout(timeout) {
                // The calling client's details travel in the coroutine context, so the tool can
                // read them without an extra parameter.
                withContext(McpCaller(session.client)) {
                    tool.call(ToolCall(callId, name, arguments.takeIf { it?.isObject == true } ?: mapper.createObjectNode()))
                }
            }
            // Only REFUSED, FAILED and UNKNOWN come back with `isError`; every other status counts
            // as success.
            toolResult(outcome.text, isError = outcome.status in ERROR_STATUSES)
        } catch (refused: SessionRefusal) {
            toolError("Refused: ${refused.message}")
        } catch (_: TimeoutCancellationException) {
            // The per-tool override, not the server default — otherwise the error
            // understates a longer limit and invites a retry sized for the default.
            val limit = (tool.timeoutMillis ?: callTimeoutMillis) / 1000
            toolError("$name took longer than $limit s and was stopped. Ask for less: a narrower query or a smaller range.")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // The thrown message is internal (paths, stack detail): keep it off the
            // wire and out of the model's context — log it, and return a message
            // the model can act on (what failed and what to do instead).
            System.err.println("MCP tool $name failed: ${failure::class.simpleName}: ${failure.message?.lineSequence()?.firstOrNull()}")
            toolError(
                if (tool.effect.acts) {
                    "$name failed part-way, and may have taken effect: check before trying again."
                } else {
                    "$name failed unexpectedly. Go on without it."
                },
            )
        }
    }

    private fun names(): String = tools.tools().joinToString { it.name }

    private fun prompts(): ObjectNode =
        mapper.createObjectNode().apply {
            val listed = putArray("prompts")
            tools.prompts().forEach { prompt ->
                listed.addObject().apply {
                    put("name", prompt.name)
                    put("title", prompt.title)
                    put("description", prompt.description)
                    val arguments = putArray("arguments")
                    prompt.arguments.forEach { argument ->
                        arguments.addObject()
                            .put("name", argument.name)
                            .put("description", argument.description)
                            .put("required", argument.required)
                    }
                }
            }
        }

    private fun prompt(
        id: JsonNode?,
        params: JsonNode?,
    ): ObjectNode {
        val name = params?.get("name")?.takeIf { it.isString }?.asString()
        val prompt = tools.prompts().firstOrNull { it.name == name }
            ?: return error(id, INVALID_PARAMS, "There is no prompt named ${name ?: "(none)"}. Prompts: ${tools.prompts().joinToString { it.name }}.")
        // A prompt's arguments are an object of strings (MCP GetPromptRequest),
        // but a client may send any JSON: read every value as TEXT — a non-string
        // is its JSON form — rather than dropping it as if it were never there.
        val given = params?.get("arguments")?.takeIf { it.isObject }?.properties()
            ?.associate { (key, value) -> key to (if (value.isString) value.asString() else value.toString()) }
            .orEmpty()
        // `render` reports a missing or bad argument as an IllegalArgumentException. That becomes
        // an invalid-params error rather than an empty prompt.
        val text = try {
            prompt.render(given)
        } catch (e: IllegalArgumentException) {
            return error(id, INVALID_PARAMS, e.message ?: "Missing an argument.")
        }
        return result(
            id,
            mapper.createObjectNode().apply {
                put("description", prompt.description)
                putArray("messages").addObject()
                    .put("role", "user")
                    .putObject("content")
                    .put("type", "text")
                    .put("text", text)
            },
        )
    }

    /** A tool answer: text content plus `isError` so the model can read it. */
    private fun toolResult(
        text: String,
        isError: Boolean,
    ): ObjectNode =
        mapper.createObjectNode().apply {
            putArray("content").addObject().put("type", "text").put("text", text)
            put("isError", isError)
        }

    private fun toolError(text: String): ObjectNode = toolResult(text, isError = true)

    private fun result(
        id: JsonNode?,
        result: JsonNode?,
    ): ObjectNode =
        mapper.createObjectNode().apply {
            put("jsonrpc", "2.0")
            set("id", id)
            set("result", result)
        }

    private fun error(
        id: JsonNode?,
        code: Int,
        message: String,
    ): ObjectNode =
        mapper.createObjectNode().apply {
            put("jsonrpc", "2.0")
            // A parse failure has no id to echo; JSON-RPC still wants the field.
            if (id == null) putNull("id") else set("id", id)
            putObject("error").put("code", code).put("message", message)
        }

    private fun JsonNode.opens(): Boolean =
        if (isArray) any { it["method"]?.asString("") == "initialize" } else this["method"]?.asString("") == "initialize"

    companion object {
        /** JSON-RPC parse error: the body is not JSON at all. */
        const val PARSE_ERROR = -32700

        /** JSON-RPC invalid request: not a request object (here: an empty batch). */
        const val INVALID_REQUEST = -32600

        /** JSON-RPC method not found. */
        const val METHOD_NOT_FOUND = -32601

        /** JSON-RPC invalid params. */
        const val INVALID_PARAMS = -32602

        /**
         * A request carried an `Mcp-Session-Id` this server does not hold — it
         * ended, or never existed. The client must initialize again.
         */
        const val SESSION_NOT_FOUND = -32001

        /** Deadline for one tool call; a tool may override (see [AgentTool.timeoutMillis]). */
        const val CALL_TIMEOUT_MILLIS = 120_000L

        /** The per-call id Claude Code puts in `tools/call`'s `_meta`, under this exact key. */
        private const val CLAUDE_CALL_ID = "claudecode/toolUseId"

        /** The statuses that return as errors, so the model can adapt to them. */
        private val ERROR_STATUSES = setOf(ToolStatus.REFUSED, ToolStatus.FAILED, ToolStatus.UNKNOWN)
    }
}
