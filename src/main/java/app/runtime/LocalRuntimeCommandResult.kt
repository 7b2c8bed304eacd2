/*
 * Holds a finished command's exit code together with its text output.
 */
package app.runtime

data class LocalRuntimeCommandResult(val exitCode: Int, val output: String)
