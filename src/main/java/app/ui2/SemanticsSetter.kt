/*
 * Adapts a semantics call to a single-argument lambda, with the branch fixed by the kind and the
 * value given at construction.
 */
package app.ui2

/**
 * Semantics block.
 *
 * kind=0 and kind=1 apply [value] to the receiver;
 * any other kind marks the receiver only when [value] is set.
 */
class SemanticsSetter(
    private val kind: Int,
    private val value: Boolean,
) : (Any?) -> Unit {
    override fun invoke(obj: Any?) {
        // The argument must be a K0.k_2, otherwise the cast throws before any kind is checked.
        val semanticsPropertyReceiver = obj as K0.k_2
        when (kind) {
            0 -> K0.t_2.i(
                semanticsPropertyReceiver,
                value,
            )

            1 -> K0.t_2.i(
                semanticsPropertyReceiver,
                value,
            )

            else -> if (value) K0.t_2.f(semanticsPropertyReceiver)
        }
    }
}
