package com.altatix.mcp

import com.altatix.ai.agent.AgentTool

/**
 * The tools a server offers, and the line a session may not cross.
 */
interface McpTools {

    /** What the connector advertises in `tools/list`. */
    fun tools(): List<AgentTool>

    /**
     * Why this tool must not run under [session], or `null` when it may.
     */
    fun refusal(session: McpSession): String? = null

    /**
     * Extra instructions to show [session], or `null` to add none.
     */
    fun instructions(session: McpSession): String? = null

    /** The prompts this server offers; none by default. */
    fun prompts(): List<McpPrompt> = emptyList()
}
