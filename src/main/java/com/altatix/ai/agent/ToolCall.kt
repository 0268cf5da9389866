package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** One call of the tool [name], under the call id [id], with its [arguments] as a JSON object. */
data class ToolCall(
    val id: String,
    val name: String,
    val arguments: JsonNode,
)
