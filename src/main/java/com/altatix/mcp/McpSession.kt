package com.altatix.mcp

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * What the connector knows about ONE connected client: who it is, which folder it works in, and when it was last heard from.
 *
 * [since] never moves; the last-used time is touched on every call, so an idle session can be told apart from a live one.
 */
class McpSession(
    /** The session id, or `null` when there is none. */
    val id: String?,

    /** The client name it declared. */
    val client: String,

    /** The client version it declared. */
    val clientVersion: String,

    /** The folder it works in, or `null` when none is known. */
    val folder: String?,

    /** The MCP revision negotiated for this connection. */
    val protocolVersion: String,

    val since: Long,
) {
    /**
     * Starts at [since], so lastUsed equals since until the first touch.
     */
    private val used = AtomicLong(since)

    /** Calls served on this connection. */
    private val callCount = AtomicInteger()

    val lastUsed: Long
        get() = used.get()

    val calls: Int
        get() = callCount.get()

    /** A request just landed: this connection is alive as of [at]. Never moves backwards. */
    fun touch(at: Long) {
        // Keeps the larger value even when concurrent requests touch out of order: with 200
        // stored, touch(150) leaves 200.
        used.accumulateAndGet(at, ::maxOf)
    }

    /** One more call served on this connection. */
    fun called() {
        callCount.incrementAndGet()
    }
}
