/* The remote-connection page's view model is the app's connections view model. */
package workspace

internal typealias WorkspaceConnectionViewModel = app.adb.discovery.WorkspaceViewModel
