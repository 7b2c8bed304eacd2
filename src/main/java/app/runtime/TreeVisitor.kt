/*
 * Walks a file tree in one of two modes, chosen by an integer, and shares a mutable ref with the
 * caller. Mode 0 adds the sizes of regular files into a Ref.LongRef. Any other mode deletes each
 * file and then each directory, clearing a Ref.BooleanRef whenever a deletion throws. Every
 * callback returns CONTINUE, so a single failure never stops the walk.
 */
package app.runtime

import java.io.IOException
import java.io.Serializable
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

class TreeVisitor(private val mode: Int, private val state: Serializable) : SimpleFileVisitor<Path>() {
    override fun visitFile(
        file: Path,
        attrs: BasicFileAttributes
    ): FileVisitResult =
        when (this.mode) {
            0 -> {
                // Only regular files count, so directories, symlinks and other entries add nothing
                // to the total.
                if (attrs.isRegularFile) {
                    (this.state as Ref.LongRef).element += attrs.size()
                }
                FileVisitResult.CONTINUE
            }
            else -> {
                try {
                    Files.deleteIfExists(file)
                } catch (_: IOException) {
                    (this.state as Ref.BooleanRef).element = false
                }
                FileVisitResult.CONTINUE
            }
        }

    override fun visitFileFailed(
        file: Path,
        exc: IOException
    ): FileVisitResult =
        when (this.mode) {
            0 -> FileVisitResult.CONTINUE
            else -> {
                try {
                    // In delete mode, a file that could not be visited is still removed if
                    // possible.
                    Files.deleteIfExists(file)
                } catch (_: IOException) {
                    (this.state as Ref.BooleanRef).element = false
                }
                FileVisitResult.CONTINUE
            }
        }

    override fun postVisitDirectory(
        dir: Path,
        exc: IOException?
    ): FileVisitResult =
        when (this.mode) {
            0 -> FileVisitResult.CONTINUE
            else -> {
                try {
                    // This runs after a directory's entries have been visited, so the directory is
                    // empty by now unless some deletion failed.
                    Files.deleteIfExists(dir)
                } catch (_: IOException) {
                    (this.state as Ref.BooleanRef).element = false
                }
                FileVisitResult.CONTINUE
            }
        }
}
