/*
 * Runs H.n_2 built from state inside coroutineScope, so invoke returns only after all its children
 * finish.
 */
package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class RefreshLambda(
    val state: H.o_2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        coroutineScope(H.n_2(state, null))
    }
}
