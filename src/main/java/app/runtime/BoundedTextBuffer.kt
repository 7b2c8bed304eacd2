/*
 * Appends a prefix of a char array under a lock. Once the length passes maxLength it drops the
 * oldest characters and sets trimmed.
 */
package app.runtime

/** Keeps only the last [maxLength] characters appended. */
class BoundedTextBuffer(val maxLength: Int) {
    val buffer = StringBuilder()
    var trimmed = false

    @Synchronized
    fun append(text: CharArray, count: Int) {
        buffer.append(text, 0, count)
        val excess = buffer.length - maxLength
        if (excess > 0) {
            buffer.delete(0, excess)
            trimmed = true
        }
    }
}
