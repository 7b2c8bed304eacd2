/*
 * A connection profile bound to the API client built for it: the runtime of a saved connection.
 */
package app.connection

typealias ConnectionBinding = app.runtime.RemoteOpenCodeRuntime
