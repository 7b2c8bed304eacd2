/*
 * Guest paths compared the same way: "." and ".." resolved, repeated and trailing slashes dropped.
 */
package app.runtime

import java.io.File

object WorkspacePath {
    fun normalize(path: String): String = if (path.isBlank()) "" else File(path).normalize().path.ifEmpty { "/" }
}
