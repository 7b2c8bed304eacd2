/*
 * A zero-argument supplier that returns null on every call.
 */
package app.placeholder

internal object NullSupplier : () -> Any? {
    override fun invoke() = null
}
