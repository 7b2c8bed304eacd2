/*
 * An item listed by its name (SortComparator kind 7 sorts them by name, ignoring case).
 */
package app.browse

interface NamedItem {
    val name: String
}
