/*
 * An inline run of a markdown text (plain, emphasised, struck through, ...), readable as plain text.
 */
package app.chat

interface InlineText {
    fun toPlainText(): String
}
