/*
 * Acts as a no-argument function that hands its stored string to a callback, reversing it for the
 * two mode kinds.
 */
package app.chat

class StringAction(
    private val kind: Int,
    private val value: String,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Kinds 0 to 3, 6 and any unlisted kind forward value unchanged.
        when (kind) {
            0 -> callback.invoke(value)
            1 -> callback.invoke(value)
            2 -> callback.invoke(value)
            3 -> callback.invoke(value)
            // Kinds 4 and 5 pass on the opposite of the current mode.
            4 -> callback.invoke(if (value == "detailed") "overview" else "detailed")
            // Every value except "interrupt" yields "interrupt", so "queue" or an unknown string
            // both give "interrupt".
            5 -> callback.invoke(if (value == "interrupt") "queue" else "interrupt")
            6 -> callback.invoke(value)
            else -> callback.invoke(value)
        }
    }
}
