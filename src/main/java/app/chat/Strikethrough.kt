/*
 * Holds inline runs whose plain text joins theirs without separators.
 */
package app.chat

data class Strikethrough(val inlines: List<InlineText>) : InlineText {
    override fun toPlainText(): String = inlines.joinToString("") { it.toPlainText() }
}
