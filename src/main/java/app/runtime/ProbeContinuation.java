/*
 * Suspension frame for AdbClient.probe. On resume it re-enters probe with itself, passing 0 as the
 * int argument.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProbeContinuation extends ContinuationImpl {
    public int label;
    public final AdbClient owner;
    public Object result;

    public ProbeContinuation(AdbClient adbClient, Continuation continuation) {
        super(continuation);
        this.owner = adbClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object objProbe = this.owner.probe(0, this);
        return objProbe;
    }
}
