/*
 * A project directory a runtime has sessions in: its id, the name shown and its path (the CLI
 * runtimes use the path as the id).
 */
package app.runtime

data class ProjectEntry(val id: String, val name: String, val path: String)
