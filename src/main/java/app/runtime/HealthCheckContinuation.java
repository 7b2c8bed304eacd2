/*
 * Continuation object that lets AgentRuntime.health (what checkHealth calls; Java can't write
 * checkHealth's JVM name) suspend and resume. A finished answer is wrapped in Result; the
 * suspended marker is passed back unchanged.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.Result;

public final class HealthCheckContinuation extends ContinuationImpl {
    public final AgentRuntime client;
    public Object result;
    public int state;

    public HealthCheckContinuation(AgentRuntime openCodeBackend, Continuation continuation) {
        super(continuation);
        this.client = openCodeBackend;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of state to mark this object as a resumed continuation while keeping
        // the lower bits as they were.
        this.state |= Integer.MIN_VALUE;
        Object healthResult = client.health(this);
        return healthResult == CoroutineSingletons.COROUTINE_SUSPENDED ? healthResult : ResultBox.box(healthResult);
    }
}
