/*
 * How a file changed in a working tree, as the chat's file-change rows and the drawer's session
 * rows show it.
 */
package app.files

enum class FileStatus { ADDED, MODIFIED, DELETED, RENAMED }
