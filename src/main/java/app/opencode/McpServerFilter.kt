/*
 * MCP servers the OpenCode status checks leave out: the app's own Android bridge server
 * (and-code-android), which the app offers to agents itself rather than through the runtime.
 */
package app.opencode

object McpServerFilter {
    val excludedNames: Set<String> = setOf("and-code-android")
}
