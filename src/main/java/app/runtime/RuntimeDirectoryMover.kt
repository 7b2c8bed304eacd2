/*
 * Exposes RuntimeEnvironment.moveRuntimeDirectory as a (File, File) -> Unit value, passing both
 * files unchanged.
 */
package app.runtime

import java.io.File

/** Function reference to [RuntimeEnvironment.moveRuntimeDirectory]. */
object RuntimeDirectoryMover : (File, File) -> Unit {

    override fun invoke(
        p0: File,
        p1: File,
    ) {

        RuntimeEnvironment.moveRuntimeDirectory(p0, p1)
    }
}
