/*
 * Suspension frame for AgentService.pendingQuestions. It keeps sessionId and an owner reference
 * across suspension and re-enters pendingQuestions with itself.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PendingQuestionsContinuation extends ContinuationImpl {
    public int label;
    public String sessionId;
    public final AgentService service;
    public AgentService owner;
    public Object result;

    public PendingQuestionsContinuation(AgentService agentService, Continuation continuation) {
        super(continuation);
        this.service = agentService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit on label tells pendingQuestions this frame is resuming.
        this.label |= Integer.MIN_VALUE;
        return this.service.pendingQuestions(null, this);
    }
}
