/*
 * Suspension frame for EventSource2.prompt. It keeps the message text across suspension and
 * re-enters prompt with itself on resume.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionPromptContinuation extends ContinuationImpl {
    public int label;
    public String message;
    public final EventSource2 owner;
    public Object result;

    public SessionPromptContinuation(EventSource2 eventSource2, Continuation continuation) {
        super(continuation);
        this.owner = eventSource2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The flagged label lets prompt recognise a resume and jump to its stored step.
        this.label |= Integer.MIN_VALUE;
        return this.owner.prompt(null, null, this);
    }
}
