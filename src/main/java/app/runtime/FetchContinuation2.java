/*
 * Suspension frame for AdbClient.fetch. On resume it calls fetch again with itself.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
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
        return objFetch;
    }
}
