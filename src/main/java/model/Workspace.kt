/*
 * The workspace a page works on: its path in the runtime and the app's files folder, under which
 * the on-device runtime keeps its workspace.
 */
package model

import java.io.File

data class Workspace(val path: String, val hostRoot: File)
