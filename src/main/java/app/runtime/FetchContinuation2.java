/*
 * Suspension frame for AdbClient.fetch. On resume it calls fetch again with itself.
 */
package app.runtime;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation2 extends ContinuationImpl {
    public int label;
    public final AdbClient owner;
    public Object result;

    public FetchContinuation2(AdbClient adbClient, Continuation continuation) {
        super(continuation);
        this.owner = adbClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object objFetch = this.owner.fetch(this);
        // The suspended marker passes through unchanged; any completed value is boxed in a Result
        // for the resumer.
        return objFetch == CoroutineSingletons.COROUTINE_SUSPENDED ? objFetch : new Result(objFetch);
    }
}
