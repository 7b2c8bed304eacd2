/*
 * The three kinds of entry that share one keyed list; ConfigLambda keys them apart by prefix:
 * "a-" and the item's id, "r-" and the reference's key, "f-" and the label.
 */
package app.entries

/** An entry that stands for an item with an id. */
data class IdentifiedEntry(val item: Item) {
    data class Item(val id: String)
}

/** An entry that stands for a reference with a key. */
data class ReferenceEntry(val ref: Ref) {
    data class Ref(val key: String)
}

/** An entry known only by its label. */
data class LabelEntry(val label: String)
