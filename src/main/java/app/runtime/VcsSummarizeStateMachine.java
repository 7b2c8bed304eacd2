/*
 * Resumption object for RemoteOpenCodeRuntime.summarizeSession. While the call is suspended it keeps the
 * coordinator in L$1 and three strings in L$2 to L$4.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsSummarizeStateMachine extends ContinuationImpl {
    public RemoteOpenCodeRuntime L$1;
    public String L$2;
    public String L$3;
    public String L$4;
    public int $0;
    public Object L$0;
    public final RemoteOpenCodeRuntime $this;

    public VcsSummarizeStateMachine(RemoteOpenCodeRuntime owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The value or failure the suspended step was waiting for lands in L$0 before re-entry,
        // and the label is then flagged as a resumption.
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        return $this.summarizeSession(null, null, null, this);
    }
}
