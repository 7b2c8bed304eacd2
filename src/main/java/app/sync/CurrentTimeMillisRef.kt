/*
 * Supplies the current wall-clock time in milliseconds as a function.
 */
package app.sync

object CurrentTimeMillisRef : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
