/*
 * A runtime whose configuration the app manages itself, and whether that configuration lets the
 * app change the runtime's MCP servers. Runtimes without one allow it.
 */
package app.runtime

interface ConfigurableAgentRuntime {
    fun runtimeConfig(): RuntimeConfig?
}

data class RuntimeConfig(val allowsMcpChanges: Boolean)
