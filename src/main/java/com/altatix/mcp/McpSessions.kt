package com.altatix.mcp

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The open Streamable-HTTP sessions, safe to use from several threads at once.
 */
class McpSessions {
    private val open = ConcurrentHashMap<String, McpSession>()

    /** The session of requests that carry no id, one per folder, so its call count adds up. */
    private val anonymous = HashMap<String?, McpSession>()

    /** Open a session under a new unguessable id. */
    fun open(
        client: String,
        clientVersion: String,
        folder: String?,
        protocolVersion: String,
    ): McpSession {
        // A random UUID comes from a SecureRandom.
        val id = UUID.randomUUID().toString()
        return McpSession(id, client, clientVersion, folder, protocolVersion, System.currentTimeMillis()).also { open[id] = it }
    }

    /** The open session [id], or `null` when none is. */
    fun find(id: String): McpSession? = open[id]

    /** Close the session [id]. @return whether it was open. */
    fun end(id: String): Boolean = open.remove(id) != null

    /** The session that requests without a session id run under in [folder]. */
    fun anonymous(folder: String?): McpSession =
        synchronized(anonymous) {
            anonymous.getOrPut(folder) { McpSession(null, "", "", folder, McpVersions.NEWEST, System.currentTimeMillis()) }
        }
}
