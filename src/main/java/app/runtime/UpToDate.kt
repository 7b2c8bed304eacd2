/*
 * A version status that carries both the current and the latest version string.
 */
package app.runtime

data class UpToDate(val currentVersion: String, val latestVersion: String) : VersionStatus
