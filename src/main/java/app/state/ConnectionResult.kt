/*
 * The outcome of a connection attempt as a page's state holds it: a failure with its message, or
 * a retry that carries the failed attempt's message on (StateUpdater kind 3 turns the one into the
 * other).
 */
package app.state

sealed interface ConnectionResult

class ConnectionFailure(@JvmField val message: String?) : ConnectionResult

class ConnectionRetry(@JvmField val message: String?) : ConnectionResult
