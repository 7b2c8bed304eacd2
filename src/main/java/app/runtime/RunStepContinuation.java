/*
 * Suspension frame for AgentRuntime.connect (AgentService = AgentRuntime). It keeps a service reference across suspension and
 * calls connect again with itself when resumed.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RunStepContinuation extends ContinuationImpl {
    public int label;
    public final AgentRuntime owner;
    public Object result;
    public AgentRuntime service;

    public RunStepContinuation(AgentRuntime agentService, Continuation continuation) {
        super(continuation);
        this.owner = agentService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit on label tells connect that this frame is being resumed rather than freshly
        // supplied.
        this.label |= Integer.MIN_VALUE;
        return this.owner.connect(this);
    }
}
