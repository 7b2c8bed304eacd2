/*
 * Continuation for a suspending call on F.k0_2. On resume it stores the result in
 * totalRunningTime, sets the highest bit of processingTime, and calls f again with null and
 * itself.
 */
package app.ui2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StateCollectContinuation extends ContinuationImpl {
    public Object totalRunningTime;
    public int processingTime;
    public final F.k0_2 startTimestamp;

    public StateCollectContinuation(F.k0_2 k0Var, Continuation continuation) {
        super(continuation);
        this.startTimestamp = k0Var;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.totalRunningTime = obj;
        processingTime |= 0x80000000;
        return this.startTimestamp.f(null, this);
    }
}
