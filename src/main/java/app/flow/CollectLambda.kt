/*
 * Collects a snapshot flow built from owner into a kind-0 ScopeCollector, and calls F.f0_2.j on
 * state however collection ends.
 */
package app.flow

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope

class CollectLambda(
    val state: F.j0_2,
    val owner: MutableState<*>,
    val source: S0.D_2,
    val target: J.n0_2,
    val collector: S0.n_2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The arguments shift by one slot to match the casts in the kind-0 branch.
            snapshotFlow(A.o_2(owner, 2)).collect(ScopeCollector(state, source, target, collector, 0))
        } finally {
            F.f0_2.j(state)
        }
    }
}
