/*
 * The code-viewer route's first value: what the app shell's workspace state gives (the workspace
 * shown, StateCallback kind 1).
 */
package viewmodels

typealias CodeViewerProvider = () -> Any?
