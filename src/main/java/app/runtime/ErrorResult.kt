/*
 * A status that carries an error message and prints itself as Error(message=...).
 */
package app.runtime

data class ErrorResult(val message: String) : BridgeStatus {
    override fun toString(): String = "Error(message=$message)"
}
