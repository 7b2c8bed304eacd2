/* The runtime an MCP servers page belongs to, by id (its view models are kept per id). */
package app.ui

data class RuntimeProfile(val id: String)
