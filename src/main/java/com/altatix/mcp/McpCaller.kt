package com.altatix.mcp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element naming the client a call came through.
 */
class McpCaller(
    /** The client name it declared. */
    val client: String,
) : AbstractCoroutineContextElement(Key) {

    /** What to call it in front of the user: "Claude Code", "Codex", or "A coding agent" for an unknown one. */
    val name: String
        get() = when {
            // Checked in this order and ignoring case, so a client named with both "claude" and
            // "codex" shows as Claude Code.
            client.lowercase().contains("claude") -> "Claude Code"
            client.lowercase().contains("codex") -> "Codex"
            client.isNotBlank() -> client
            else -> "A coding agent"
        }

    /**
     * The companion is the key, so `coroutineContext[McpCaller]` finds this element.
     */
    companion object Key : CoroutineContext.Key<McpCaller>
}
