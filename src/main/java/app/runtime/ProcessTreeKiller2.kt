/*
 * A function object that kills a process together with its whole process tree through MathUtils.
 */
package app.runtime

object ProcessTreeKiller2 : (Process) -> Unit {
    override fun invoke(process: Process) {
        killProcessTree(process)
    }
}
