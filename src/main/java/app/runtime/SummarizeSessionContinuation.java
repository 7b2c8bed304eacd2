/*
 * Suspension frame for EventSource2.summarizeSession. It keeps from, to and worktree alive across
 * suspension points and re-enters that method with itself on resume.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SummarizeSessionContinuation extends ContinuationImpl {
    public String from;
    public int label;
    public final EventSource2 owner;
    public Object result;
    public String to;
    public String worktree;

    public SummarizeSessionContinuation(EventSource2 eventSource2, Continuation continuation) {
        super(continuation);
        this.owner = eventSource2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit of label marks the frame as resumed, so summarizeSession continues
        // at the saved label instead of treating this as a new call.
        this.label |= Integer.MIN_VALUE;
        return this.owner.summarizeSession(null, null, null, this);
    }
}
