/*
 * Holds a message's id, its text and whether it can be edited.
 */
package app.chat

data class MessageActionTarget(val id: String, val text: String, val canEdit: Boolean)
