/*
 * The remote connection form as StateSetter fills it: from a scanned or shared connection
 * (kinds 0 and 9), then field by field (kinds 1 to 4).
 */
package app.adb.discovery

data class RemoteSettings(
    val name: String = "",
    val host: String = "",
    val user: String = "opencode",
    val password: String = "",
    val path: String? = null,
)

/** The workspaces page's workspace mapper is StateSetter kind 11 (it puts a RemoteState in the workspace state). */
typealias WorkspaceStateMapper = StateSetter
