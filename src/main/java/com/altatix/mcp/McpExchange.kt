package com.altatix.mcp

import tools.jackson.databind.JsonNode

/**
 * The result of one exchange: the HTTP status, the JSON body (`null` when there was none), and the session that came
 * back, when there was one.
 */
data class McpExchange(
    val status: Int,
    val body: JsonNode?,
    val session: String? = null,
)
