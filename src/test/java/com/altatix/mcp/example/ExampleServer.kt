// The caller's part of the library, as an example: serves McpServer over HTTP at http://127.0.0.1:<port>/mcp.
package com.altatix.mcp.example

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutcome
import com.altatix.ai.agent.ToolStatus
import com.altatix.mcp.McpCaller
import com.altatix.mcp.McpPrompt
import com.altatix.mcp.McpPromptArgument
import com.altatix.mcp.McpServer
import com.altatix.mcp.McpSession
import com.altatix.mcp.McpTools
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.json.JsonMapper

/** The one tool: read-only, answers with its text and the calling client's display name. */
private object Echo : AgentTool {
    override val name = "echo"
    override val description = "Answers with the text it is given, and the client that asked."
    /**
     * The model must send a string text; the schema marks it required.
     */
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder().addStringProperty("text", "What to answer with.").required("text").build()
    override val effect = ToolEffect.READS

    override suspend fun call(call: ToolCall): ToolOutcome {
        // A missing or non-string text returns a REFUSED outcome instead of throwing.
        val text = call.arguments["text"]?.takeIf { it.isString }?.asString()
            ?: return ToolOutcome(ToolStatus.REFUSED, "Pass the text to answer with.")
        // The caller is read from the coroutine context the server runs the call in; without one
        // the name is printed as null.
        return ToolOutcome(ToolStatus.SUCCEEDED, "$text (asked by ${coroutineContext[McpCaller]?.name})")
    }
}

/**
 * Tools only run for a session with a folder, which comes from the folder query parameter of each
 * request.
 */
private object ExampleTools : McpTools {
    override fun tools() = listOf(Echo)

    override fun refusal(session: McpSession) =
        if (session.folder == null) "No folder: add ?folder=... to the server's address." else null

    override fun instructions(session: McpSession) = session.folder?.let { "You work in $it." }

    override fun prompts() = listOf(
        McpPrompt(
            "greet", "Greet", "Greets someone.",
            listOf(McpPromptArgument("name", "Who to greet.", required = true), McpPromptArgument("tone", "How.")),
            "Greet {{name}} in a {{tone|friendly}} way.",
        ),
    )
}

/**
 * Used only to write reply bodies as bytes.
 */
private val mapper = JsonMapper.builder().build()

fun main(args: Array<String>) {
    // The first argument is the port, 8080 when absent; a non-numeric argument throws before
    // anything starts.
    val port = args.firstOrNull()?.toInt() ?: 8080
    val server = McpServer("example", "Example", "1.0", ExampleTools)
    // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system.
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    // use closes the exchange after each answer, even when answer throws.
    http.createContext("/mcp") { exchange -> exchange.use { answer(server, it) } }
    // answer blocks its thread in runBlocking, so a cached pool gives each concurrent request its
    // own thread.
    http.executor = Executors.newCachedThreadPool()
    http.start()
    println("MCP server at http://127.0.0.1:$port/mcp")
}

/**
 * A request without the session header runs under the anonymous session of its folder.
 */
private fun answer(server: McpServer, exchange: HttpExchange) {
    val id = exchange.requestHeaders.getFirst("Mcp-Session-Id")
    when (exchange.requestMethod) {
        "POST" -> {
            val body = exchange.requestBody.readAllBytes().decodeToString()
            val reply = runBlocking { server.handle(body, id, folder(exchange)) }
            // Set when the server opened a session, so the client can send it back on later
            // requests.
            reply.session?.let { exchange.responseHeaders.set("Mcp-Session-Id", it) }
            val bytes = reply.body?.let(mapper::writeValueAsBytes)
            if (bytes != null) exchange.responseHeaders.set("Content-Type", "application/json")
            // A length of -1 sends no body, as for a 202 whose body is null.
            exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
            bytes?.let(exchange.responseBody::write)
        }
        "DELETE" -> exchange.sendResponseHeaders(if (id != null && server.end(id)) 200 else 404, -1)
        else -> exchange.sendResponseHeaders(405, -1)
    }
}

/** The request's `folder` query parameter, or `null` when it has none. */
private fun folder(exchange: HttpExchange): String? =
    exchange.requestURI.rawQuery?.split('&')?.firstNotNullOfOrNull { parameter ->
        val (key, value) = parameter.split('=', limit = 2).plus("")
        // Only the first folder parameter counts; a parameter with no = gets an empty value from
        // the appended blank, and the value is decoded as UTF-8 with + read as a space.
        if (key == "folder") URLDecoder.decode(value, Charsets.UTF_8) else null
    }
