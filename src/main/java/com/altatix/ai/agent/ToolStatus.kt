package com.altatix.ai.agent

/** How a tool call ended. */
enum class ToolStatus {
    /** It did what was asked. */
    SUCCEEDED,

    /** It would not run: the call is not allowed. */
    REFUSED,

    /** It ran and did not do what was asked. */
    FAILED,

    /** It is not known whether it did what was asked. */
    UNKNOWN,
}
