/*
 * The names the route contents (ScreenContent) give the workspace and the runtime a page works on.
 */
package model

typealias Workspace = app.remote.RemoteState

typealias RuntimeConnection = app.runtime.AgentRuntime
