package com.altatix.mcp

/**
 * A prompt the server offers, as the client sees it.
 *
 * [template] is filled from the arguments when the client asks for the prompt: a `{{name|fallback}}` placeholder is
 * replaced by the argument the caller passed, or by the fallback when they did not.
 */
data class McpPrompt(
    val name: String,
    val title: String,
    val description: String,
    val arguments: List<McpPromptArgument> = emptyList(),
    val template: String,
) {
    init {
        val names = arguments.map { it.name }
        // Names must be unique, since placeholders look arguments up by name.
        require(names.toSet().size == arguments.size) { "Two arguments of $name share a name" }
    }

    /**
     * Fill the template from [given].
     *
     * A missing or blank required argument fails with an [IllegalArgumentException] naming every absent argument.
     */
    fun render(given: Map<String, String>): String {
        // Blank counts as missing, so every such argument is listed in one failure.
        val missing = arguments.filter { it.required && given[it.name].isNullOrBlank() }
        require(missing.isEmpty()) {
            "$name needs ${missing.joinToString { it.name }}."
        }
        return PLACEHOLDER.replace(template) { match ->
            val name = match.groupValues[1]
            // Empty when the placeholder has no `|fallback`. A fallback cannot contain `}`.
            val fallback = match.groupValues[2]
            // A blank value counts as not passed and gets the fallback; a given value is trimmed
            // first.
            given[name]?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
        }
    }

    private companion object {
        /** `{{name}}` or `{{name|fallback}}`; without a fallback an absent argument becomes empty. */
        val PLACEHOLDER = Regex("""\{\{(\w+)(?:\|([^}]*))?}}""")
    }
}
