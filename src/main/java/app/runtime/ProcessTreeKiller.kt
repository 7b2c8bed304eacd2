/*
 * Exposes killProcessTree as a (Process) -> Unit function object.
 */
package app.runtime

internal class ProcessTreeKiller : (Process) -> Unit {
    override fun invoke(process: Process) = killProcessTree(process)
}
