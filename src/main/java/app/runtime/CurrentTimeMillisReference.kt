/*
 * Supplies System.currentTimeMillis as a () -> Long function for callers that take a time source.
 */
package app.runtime

internal object CurrentTimeMillisReference : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
