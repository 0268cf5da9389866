package com.altatix.mcp

/**
 * Which MCP revisions the connector speaks, newest first.
 */
object McpVersions {

    /**
     * Keep newest first: NEWEST takes the first entry, and unknown or missing requests get it.
     */
    val SUPPORTED: List<String> = listOf("2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05")

    val NEWEST: String = SUPPORTED.first()

    /** Answer with what the client asked for when the connector knows it, the newest revision otherwise. */
    fun negotiate(asked: String?): String =
        asked?.takeIf(SUPPORTED::contains) ?: NEWEST
}
