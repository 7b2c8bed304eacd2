/*
 * Continuation object that lets OpenCodeBackend.checkHealth suspend and resume. A finished answer
 * is wrapped in Result; the suspended marker is passed back unchanged.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.Result;

public final class HealthCheckContinuation extends ContinuationImpl {
    public final OpenCodeBackend client;
    public Object result;
    public int state;

    public HealthCheckContinuation(OpenCodeBackend openCodeBackend, Continuation continuation) {
        super(continuation);
        this.client = openCodeBackend;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of state to mark this object as a resumed continuation while keeping
        // the lower bits as they were.
        this.state |= Integer.MIN_VALUE;
        Object healthResult = client.checkHealth(this);
        return healthResult == CoroutineSingletons.COROUTINE_SUSPENDED ? healthResult : new Result(healthResult);
    }
}
