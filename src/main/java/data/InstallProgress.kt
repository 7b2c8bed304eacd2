/*
 * One step of a local runtime install: the version being installed, the step's text, its progress
 * (null when not known) and the step's name.
 */
package data

data class InstallProgress(val version: String, val text: String?, val progress: Float?, val step: String)
