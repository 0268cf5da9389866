package com.altatix.ai.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * A tool an agent may call: what it is, what it takes, what it touches, and the call itself.
 */
interface AgentTool {

    /** The name calls use. */
    val name: String

    /** What to show a person; the name unless the tool says otherwise. */
    val title: String
        get() = name

    /** What the tool does, for the model. */
    val description: String

    /** The JSON-Schema object its arguments follow. */
    val parameters: JsonObjectSchema

    /** What running it may change. */
    val effect: ToolEffect

    /** Its own deadline for one call, or `null` for the caller's default. */
    val timeoutMillis: Long?
        get() = null

    /** Run one call. */
    suspend fun call(call: ToolCall): ToolOutcome
}
