/*
 * Suspension frame for EventSource2.vcsStatus. It keeps the path across suspension and re-enters
 * vcsStatus with itself.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsStatusContinuation extends ContinuationImpl {
    public int label;
    public final EventSource2 owner;
    public String path;
    public Object result;

    public VcsStatusContinuation(EventSource2 eventSource2, Continuation continuation) {
        super(continuation);
        this.owner = eventSource2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The flagged label marks the frame as resumed for vcsStatus.
        this.label |= Integer.MIN_VALUE;
        return this.owner.vcsStatus(null, this);
    }
}
