/*
 * A function object that returns its string argument with surrounding whitespace removed.
 */
package app.runtime

object TrimStringFunction : (String) -> String {
    override fun invoke(p0: String): String = p0.trim()
}
