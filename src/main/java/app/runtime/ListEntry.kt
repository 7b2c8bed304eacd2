/*
 * An entry of an editable list (ListItemContent): its id, and whether it is locked against
 * editing and deleting.
 */
package app.runtime

interface ListEntry {
    val id: String
    val locked: Boolean
}
