/*
 * Maps a numeric index to transform of the list element at that index; for example, index 2 yields
 * transform(items[2]).
 */
package app.opencode.actions

/** Applies [transform] to the item of [items] at the given index. */
class ItemIndexLambda(
    @JvmField val kind: Int,
    @JvmField val transform: Function1<Any?, Any?>,
    @JvmField val items: List<Any?>
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        return transform.invoke(items.get((p1 as Number).toInt()))
    }
}
