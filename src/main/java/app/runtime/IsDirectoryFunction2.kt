/*
 * Predicate that is true only for existing directories, and false for files and for missing paths.
 */
package app.runtime

import java.io.File

object IsDirectoryFunction2 : (File) -> Boolean {
    override fun invoke(p1: File): Boolean = p1.isDirectory
}
