/*
 * Suspension frame for AgentService.runAction. It carries two Object slots, first and second,
 * between suspension points.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RunActionContinuation extends ContinuationImpl {
    public Object first;
    public int label;
    public Object result;
    public Object second;
    public final AgentService service;

    public RunActionContinuation(AgentService agentService, Continuation continuation) {
        super(continuation);
        this.service = agentService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit on label flags a resume, so runAction picks up at the saved step.
        this.label |= Integer.MIN_VALUE;
        return this.service.runAction(this);
    }
}
