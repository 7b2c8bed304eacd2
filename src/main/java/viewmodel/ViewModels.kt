/*
 * The names the action handlers (UnitActionHandler, StringActionHandler) give the view models they
 * act on: the code viewer's editor, the workspace explorer's file browser, the terminal, the
 * workspace list and its folder marks.
 */
package viewmodel

typealias EditorViewModel = workspace.CodeViewerViewModel

typealias FileBrowserViewModel = workspace.WorkspaceViewModel

internal typealias Repository = app.adb.discovery.Repository

typealias TerminalStatus = app.adb.discovery.TerminalStatus

typealias WorkspaceViewModel = app.adb.discovery.WorkspaceViewModel

typealias ServerSelectionState = app.adb.discovery.WorkspaceFolderActions
