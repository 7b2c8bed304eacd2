/*
 * Joins dictated text: what was committed so far and the next piece, with one space between them
 * and none when either side is blank.
 */
package app.text

object TextAccumulator {
    fun merge(committed: String, next: String): String = when {
        committed.isBlank() -> next.trim()
        next.isBlank() -> committed.trim()
        else -> committed.trim() + " " + next.trim()
    }
}
