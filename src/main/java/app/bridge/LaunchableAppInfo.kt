/*
 * Pairs an app's package name with its display label for launching.
 */
package app.bridge

data class LaunchableAppInfo(
    val packageName: String,
    val label: String,
)
