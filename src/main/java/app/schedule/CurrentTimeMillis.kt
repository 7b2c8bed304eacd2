/*
 * Supplies wall-clock milliseconds as a function, through one shared instance.
 */
package app.schedule

class CurrentTimeMillis : () -> Long {
    companion object {
        val instance = CurrentTimeMillis()
    }

    override operator fun invoke() = System.currentTimeMillis()
}
