/* The agent notifier under the name DefinitionDispatcher (kinds 9 and 13) gives it. */
package app.permission

typealias PermissionStore = PermissionNotifier
