package com.altatix.ai.agent

/** What running a tool may change; [acts] when it changes anything at all. */
enum class ToolEffect(val acts: Boolean) {
    /** It only reads. */
    READS(false),

    /** It changes things on this machine. */
    LOCAL(true),

    /** It reaches outside this machine. */
    EXTERNAL(true),
}
