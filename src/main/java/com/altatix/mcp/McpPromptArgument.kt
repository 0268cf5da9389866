package com.altatix.mcp

/** One argument a [McpPrompt] takes. */
data class McpPromptArgument(
    val name: String,
    val description: String,
    val required: Boolean = false,
)
