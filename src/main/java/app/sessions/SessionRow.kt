/* A session row that refers to its runtime's session (ref), as the usage page lists them (ChatUsage). */
package app.sessions

typealias SessionRow = app.sync.ChatUsage
