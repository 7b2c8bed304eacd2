/*
 * Suspension frame for EventSource2.vcsInfo. It keeps the path across suspension and re-enters
 * vcsInfo with itself.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsInfoContinuation extends ContinuationImpl {
    public int label;
    public final EventSource2 owner;
    public String path;
    public Object result;

    public VcsInfoContinuation(EventSource2 eventSource2, Continuation continuation) {
        super(continuation);
        this.owner = eventSource2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The flagged label distinguishes a resume from a fresh call to vcsInfo.
        this.label |= Integer.MIN_VALUE;
        return this.owner.vcsInfo(null, this);
    }
}
