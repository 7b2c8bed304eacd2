/*
 * The remote-connection and local-runtime-management routes' name for the workspace and
 * connection view model.
 */
package workspace

typealias WorkspaceConnectionViewModel = app.adb.discovery.WorkspaceViewModel
