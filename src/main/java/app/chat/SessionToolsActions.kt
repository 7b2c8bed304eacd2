/*
 * Bundles the session tool callbacks into one value, with empty lambdas for the no-argument ones,
 * so callers pass only what they handle.
 */
package app.chat

data class SessionToolsActions(
    val onOpenPreview: (String) -> Unit = { },
    val onOpenFiles: () -> Unit = { },
    val onOpenBrowser: () -> Unit = { },
    val onOpenTerminal: () -> Unit = { },
    val onRefreshPreviewAvailability: () -> Unit = { },
    val onRefreshProjectActions: () -> Unit = { },
    val onRunProjectAction: (String) -> Unit = { }
)
