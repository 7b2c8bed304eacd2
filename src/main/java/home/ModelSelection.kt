/*
 * The model picked in the create-agent dialog (ActionCallback kind 2).
 */
package home

data class ModelSelection(val id: String)
