/*
 * Continuation for a suspending call on G2.q_2. On resume it records the result in object, sets
 * the highest bit of weight, and calls f again with null and itself.
 */
package app.ui2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public Object object;
    public int weight;
    public final G2.q_2 timestamp;

    public FetchContinuation(G2.q_2 q_2Var, Continuation continuation) {
        super(continuation);
        this.timestamp = q_2Var;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.object = obj;
        weight |= 0x80000000;
        return this.timestamp.f(null, this);
    }
}
