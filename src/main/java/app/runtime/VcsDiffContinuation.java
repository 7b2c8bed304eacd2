/*
 * Suspension frame for EventSource2.vcsDiff. It keeps before, sourceControlId and workingDirectory
 * across suspension points.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsDiffContinuation extends ContinuationImpl {
    public String before;
    public int label;
    public final EventSource2 owner;
    public Object result;
    public Integer sourceControlId;
    public String workingDirectory;

    public VcsDiffContinuation(EventSource2 eventSource2, Continuation continuation) {
        super(continuation);
        this.owner = eventSource2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The flagged label makes vcsDiff resume from its stored label rather than start over.
        this.label |= Integer.MIN_VALUE;
        return this.owner.vcsDiff(null, null, null, this);
    }
}
