package com.altatix.ai.agent

/** What one call of a tool came to: its [status], and the [text] the model reads. */
data class ToolOutcome(
    val status: ToolStatus,
    val text: String,
)
