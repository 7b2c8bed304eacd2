/*
 * Takes a file's new modified time together with the one it replaces (null when there was none).
 */
package app.runtime

fun interface ModifiedTimeTracker {
    fun setModifiedTime(newModified: Long, oldModified: Long?)
}
